/*
 * Stores a width and height given at construction in private fields with no accessors or setters.
 */
package data;

public class Dimensions {

    private int width;
    private int height;

    public Dimensions(
            int width,
            int height
    ) {
        this.width = width;
        this.height = height;
    }

}
