// Stand-in for the Java side of the Marsyas audio framework (not served by any registry here):
// a vector of reals.
package edu.uvic.marsyas;

public class realvec {
    final double[] data;

    public realvec(int size) {
        data = new double[size];
    }

    /** Sets the elements from index from up to, not including, index to. */
    public void setval(int from, int to, double value) {
        for (int i = from; i < to; i++) {
            data[i] = value;
        }
    }

    /** The element at i; an index outside the vector throws. */
    public double getValueFenced(int i) {
        if (i < 0 || i >= data.length) {
            throw new IndexOutOfBoundsException("realvec index " + i + " of " + data.length);
        }
        return data[i];
    }
}
