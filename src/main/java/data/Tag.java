/*
 * Pairs a key that is fixed at construction with a label and a count that start as null and 0.
 */
package data;

public class Tag {

    public final String key;

    public String label;

    public int count;

    public Tag(String key) {
        this.key = key;
    }

}
