package uk.co.pelribex.impulsepal;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Supplies the category tiles for a grid; selection state lives in the shared static
 * categoriesSelected array.
 */
public class GridAdapter extends BaseAdapter {
    private Context mContext;


    /**
     * Index i here, in categoriesTitles and in categoriesSelected all describe the same category;
     * all three hold 15 entries.
     */
    private Integer[] categoriesImages = { // the order of this array must be the same as that of the array below so the text matches the images with the correct index.
            R.drawable.customise_default,
            R.drawable.customise_alcohol,
            R.drawable.customise_biscuits,
            R.drawable.customise_bread,
            R.drawable.customise_cakes,
            R.drawable.customise_cheese,
            R.drawable.customise_chocolate,
            R.drawable.customise_crisps,
            R.drawable.customise_fastfood,
            R.drawable.customise_fizzydrinks,
            R.drawable.customise_icecream,
            R.drawable.customise_meat,
            R.drawable.customise_pastries,
            R.drawable.customise_pizza,
            R.drawable.customise_sweets
    };

    Integer[] categoriesImagesWorking; // images shown by the grid

    private String[] categoriesTitles = {
            "Default",
            "Alcohol",
            "Biscuits",
            "Bread",
            "Cakes",
            "Cheese",
            "Chocolate",
            "Crisps/chips",
            "Fast food",
            "Fizzy drinks",
            "Ice cream",
            "Meat",
            "Pastries",
            "Pizza",
            "Sweets"
    };

    String[] categoriesTitlesWorking; // titles shown by the grid

    /**
     * Static, so selections persist across adapter instances for the life of the process.
     */
    public static Boolean[] categoriesSelected = { // first item preselected
            true,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
    };

    LayoutInflater inflater;

    public GridAdapter(Context c) {
        mContext = c;

        categoriesImagesWorking = categoriesImages;

        categoriesTitlesWorking = categoriesTitles; // the working arrays refer to the same arrays as the originals.
    }

   public int getCount() {
        // The count comes from the images array, so the titles and selection arrays must be at
        // least this long or getView and getSelected go out of bounds.
        return categoriesImages.length;
    }

    /**
     * Returns how many categories are selected, e.g. 1 with the starting values where only
     * "Default" is true.
     */
    public int getSelected() {
        int counter = 0;
        for(int i = 0; i < getCount(); i++){
            if(categoriesSelected[i]) counter++;
        }
        return counter;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) { // method to return the new view sorted according to the index of (position).
        inflater = LayoutInflater.from(mContext);
        // A recycled convertView is reused, otherwise a fresh item is inflated.
        View grid = convertView; // look to cache for view to reuse

        if (grid == null) {
            grid = inflater.inflate(R.layout.customise_item, null); // else inflate from the customise_item layout
        }
        ImageView imageView = (ImageView) grid.findViewById(R.id.customise_image); // Retrieve ImageView from customise_item
        imageView.setImageResource(categoriesImagesWorking[position]); // set image to image at current position, relative to GridView position.

        TextView textView = (TextView) grid.findViewById(R.id.customise_text);
        textView.setText(categoriesTitlesWorking[position]); // Add correlating text to go with image.

        RelativeLayout outer_holder = (RelativeLayout) grid.findViewById(R.id.customise_holder_outer);
        RelativeLayout inner_holder = (RelativeLayout) grid.findViewById(R.id.customise_holder_inner);

        // Both branches set every styled property, so a recycled view never keeps the previous
        // tile's selection look.
        if (categoriesSelected[position]) {
            outer_holder.setBackground(ContextCompat.getDrawable(mContext, R.drawable.green_rounded_rectangle)); // green border if true
            inner_holder.setBackground(ContextCompat.getDrawable(mContext, R.drawable.white_rounded_rectangle));
            imageView.setAlpha(1.0f);
            textView.setTextColor(Color.parseColor("#000000")); // darker text
        } else {
            outer_holder.setBackground(ContextCompat.getDrawable(mContext, R.drawable.grey_rounded_rectangle)); // grey border if false
            inner_holder.setBackground(ContextCompat.getDrawable(mContext, R.drawable.grey_rounded_rectangle));
            imageView.setAlpha(0.7f); // partly transparent image
            textView.setTextColor(Color.parseColor("#6f6f6f")); // lighter text

        }

        return grid; // Return the view populated with appropriate text and image.
    }


}
