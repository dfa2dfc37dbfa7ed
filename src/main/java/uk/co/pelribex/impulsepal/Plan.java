/*
 * Plain holder for one if-then plan row: its two statement texts and table id.
 */
package uk.co.pelribex.impulsepal;

public class Plan {
	String if_statement = null;
	String then_statement = null;
	int id = 0;
}
