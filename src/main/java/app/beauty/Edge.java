/*
 * Names the four sides of a rectangle: top, bottom, left, right.
 */
package app.beauty;

 public enum Edge {
    TOP,
    BOTTOM,
    LEFT,
    RIGHT
}
