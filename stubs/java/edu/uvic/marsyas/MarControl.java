// Stand-in for the Java side of the Marsyas audio framework (not served by any registry here):
// one control of a MarSystem, holding a real, a natural or a realvec.
package edu.uvic.marsyas;

public class MarControl {
    private double real;
    private realvec vector = new realvec(0);

    public void setValue_real(double value) {
        real = value;
    }

    public void setValue_natural(long value) {
        real = value;
    }

    public void setValue_realvec(realvec value) {
        vector = value;
    }

    double to_real() {
        return real;
    }

    public realvec to_realvec() {
        return vector;
    }
}
