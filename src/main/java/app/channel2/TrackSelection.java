/*
 * Holds three indexes that default to -1, and a label.
 */
package app.channel2;

public class TrackSelection {
    public int firstIndex = -1;
    public int secondIndex = -1;
    public int thirdIndex = -1;
    public String label;
}
