// Stand-in for the Java side of the Marsyas audio framework (not served by any registry here):
// a processing block with controls reached by path ("mrs_real/israte" for its own,
// "Type/name/mrs_real/..." for a child's), and the three blocks this app uses.
package edu.uvic.marsyas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class MarSystem {
    private final String prefix;
    private final Map<String, MarControl> controls = new HashMap<String, MarControl>();
    protected final List<MarSystem> children = new ArrayList<MarSystem>();

    protected MarSystem(String type, String name) {
        prefix = type + "/" + name + "/";
    }

    public void addMarSystem(MarSystem child) {
        children.add(child);
    }

    public MarControl getControl(String path) {
        for (MarSystem child : children) {
            if (path.startsWith(child.prefix)) {
                return child.getControl(path.substring(child.prefix.length()));
            }
        }
        MarControl control = controls.get(path);
        if (control == null) {
            control = new MarControl();
            controls.put(path, control);
        }
        return control;
    }

    /** Processes one block and leaves the result in mrs_realvec/processedData. */
    public void tick() {
        realvec out = process(new realvec(0), getControl("mrs_real/israte").to_real());
        getControl("mrs_realvec/processedData").setValue_realvec(out);
    }

    protected abstract realvec process(realvec in, double israte);

    /** Feeds each child's output to the next, all at the series' sample rate. */
    static class Series extends MarSystem {
        Series(String name) {
            super("Series", name);
        }

        @Override
        protected realvec process(realvec in, double israte) {
            for (MarSystem child : children) {
                in = child.process(in, israte);
            }
            return in;
        }
    }

    /** Puts out the block set in its mrs_realvec/data control. */
    static class RealvecSource extends MarSystem {
        RealvecSource(String name) {
            super("RealvecSource", name);
        }

        @Override
        protected realvec process(realvec in, double israte) {
            return getControl("mrs_realvec/data").to_realvec();
        }
    }

    /**
     * Estimates the block's fundamental frequency by the YIN method: the first dip of the
     * cumulative mean normalized difference under THRESHOLD, within the periods that
     * frequency_min and frequency_max allow, refined by a parabola. Puts out one value, the
     * frequency in Hz, or 0 where no period is found.
     */
    static class Yin extends MarSystem {
        private static final double THRESHOLD = 0.15;

        Yin(String name) {
            super("Yin", name);
        }

        @Override
        protected realvec process(realvec in, double israte) {
            double[] x = in.data;
            int tauMin = Math.max(2, (int) (israte / getControl("mrs_real/frequency_max").to_real()));
            int tauMax = Math.min(x.length / 2,
                    (int) Math.ceil(israte / getControl("mrs_real/frequency_min").to_real()));
            realvec out = new realvec(1);
            if (tauMax <= tauMin) {
                return out;
            }
            int window = x.length - tauMax;
            double[] cmnd = new double[tauMax + 1];
            double sum = 0;
            cmnd[0] = 1;
            for (int tau = 1; tau <= tauMax; tau++) {
                double d = 0;
                for (int j = 0; j < window; j++) {
                    double diff = x[j] - x[j + tau];
                    d += diff * diff;
                }
                sum += d;
                cmnd[tau] = sum == 0 ? 1 : d * tau / sum;
            }
            for (int tau = tauMin; tau < tauMax; tau++) {
                if (cmnd[tau] < THRESHOLD) {
                    while (tau + 1 < tauMax && cmnd[tau + 1] < cmnd[tau]) {
                        tau++;
                    }
                    double a = cmnd[tau - 1], b = cmnd[tau], c = cmnd[tau + 1];
                    double bend = a - 2 * b + c;
                    double period = bend == 0 ? tau : tau + (a - c) / (2 * bend);
                    out.setval(0, 1, israte / period);
                    break;
                }
            }
            return out;
        }
    }
}
