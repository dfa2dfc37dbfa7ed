/*
 * Lets the user pick up to three image categories from a grid and saves them for the brain
 * training game. Tapping a cell flips its flag in the adapter's categoriesSelected array, and a
 * fourth pick is refused with a toast. The button turns the selected grid positions into three
 * indexes into R.array.image_categories, filling spare slots by repeating chosen ones. It then
 * writes the matching names to the shared "prefs" file and opens BrainTrainingPreStart.
 */
package uk.co.pelribex.impulsepal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

public class Customise extends Activity {

    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.customise);

        // Shared with BrainTraining, which reads the three image_category_name keys written here
        // under the same "prefs" file.
        prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        // One editor serves every button press; each press overwrites the same three keys and
        // commits them.
        final SharedPreferences.Editor editor = prefs.edit();

        GridView gridview = (GridView) findViewById(R.id.gridview);
        final GridAdapter adapter = new GridAdapter(this);
        gridview.setAdapter(adapter);


        // Toggles the selection of a category, allowing at most three at once
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (adapter.categoriesSelected[position]) {
                    adapter.categoriesSelected[position] = false;
                } else if (adapter.getSelected() > 2) {
                    Context context = getApplicationContext();
                    CharSequence text = "Sorry, you can select a maximum of three categories";
                    int duration = Toast.LENGTH_LONG;

                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
                } else {
                    adapter.categoriesSelected[position] = true;
                }

                // Redraws the grid so the cells show the changed flags; it also runs after a
                // refused tap, when no flag changed.
                adapter.notifyDataSetChanged();
            }
        });

        Button customise_button = (Button) findViewById(R.id.customise_button);

        final Intent intent_options = new Intent(this, BrainTrainingPreStart.class);

        customise_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                int category1=0;
                int category2=0;
                int category3=0;
                int i=0;
                int count=0;

                // Pressing the button with nothing chosen falls back to the first grid position
                // instead of leaving the choice empty.
                if (adapter.getSelected()==0) {
                    adapter.categoriesSelected[0]=true;
                }

                // Only 1, 2 or 3 selections are handled; any other value leaves all three indexes
                // at their initial 0.
                switch (adapter.getSelected()) {

                    // Map the selected grid positions onto the three image categories

                    case 1:
                        // The loop stops just after the first selected position, so i-1 is that
                        // index; e.g. with only position 4 selected the loop ends at i=5 and all
                        // three slots get 4.
                        while (i<adapter.getCount() && count<1) {
                            if (adapter.categoriesSelected[i]) {
                                count++;
                            }
                            i++;
                        }
                        category1 = i-1;
                        category2 = i-1;
                        category3 = i-1;
                        break;

                    // The loop exits just after the second selected position, so i-1 is that
                    // index. The third slot repeats the first selected position.
                    case 2:
                        while (i<adapter.getCount() && count<2) {
                            if (adapter.categoriesSelected[i]) {
                                count++;
                                if (count==1) {
                                    category1 = i;
                                }
                            }
                            i++;
                        }
                        category2 = i-1;
                        category3 = category1;
                        break;

                    // Each selected position fills the next slot in grid order; e.g. positions 6,
                    // 1 and 3 selected give category1=1, category2=3, category3=6.
                    case 3:
                        while (i<adapter.getCount() && count<3) {
                            if (adapter.categoriesSelected[i]) {
                                count++;
                                if (count==1) {
                                    category1 = i;
                                }
                                if (count==2) {
                                    category2 = i;
                                }
                                if (count==3) {
                                    category3 = i;
                                }
                            }
                            i++;
                        }
                        break;

                }

                // Grid positions are used directly as indexes into R.array.image_categories, so
                // the grid's cells must follow that array's order and stay within its length.
                String image_category_name1 = (getResources().getStringArray(R.array.image_categories))[category1];
                String image_category_name2 = (getResources().getStringArray(R.array.image_categories))[category2];
                String image_category_name3 = (getResources().getStringArray(R.array.image_categories))[category3];

                editor.putString("image_category_name1", image_category_name1);
                editor.putString("image_category_name2", image_category_name2);
                editor.putString("image_category_name3", image_category_name3);
                // commit() writes synchronously, so the three names are stored before the next
                // activity starts.
                editor.commit();

                startActivity(intent_options);
            }
        });

    }

}
