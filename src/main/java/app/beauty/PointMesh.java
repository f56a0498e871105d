/*
 * Holds points as flat x, y float pairs, with a truncated int copy kept in pointX and pointY;
 * setPoints and offset both refresh that copy.
 */
package app.beauty;

public class PointMesh {
    public float points[] = null;
    public int pointX[], pointY[];
    public float cachedPoints[] = null;
    public int pointCount = 0;

    public PointMesh() { pointCount = 0; }

    public void setPoints(float values[], int size) {
        // With an odd size the last value is copied but never used.
        pointCount = size / 2;
        pointX = new int[pointCount];
        pointY = new int[pointCount];
        points = new float[size];
        for (int i = 0; i < size; i++) points[i] = values[i];
        cachedPoints = null;
        syncIntPoints();
    }

    public boolean isEmpty() { return (pointCount == 0); }

    public void syncIntPoints() {
        int i = 0;
        for (int j = 0; j < pointCount * 2; j += 2) {
            // The cast truncates toward zero, so -0.5 becomes 0.
            pointX[i] = (int)points[j];
            pointY[i] = (int)points[j + 1];
            i++;
        }
    }

    public void offset (float ox, float oy) {
        for (int j = 0; j < pointCount * 2; j += 2) {
            points[j] += ox;
            points[j + 1] += oy;
        }
        syncIntPoints();
    }
}
