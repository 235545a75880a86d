// Stand-in for the Java side of the Marsyas audio framework (not served by any registry here):
// makes the three MarSystems this app builds its pitch detector from.
package edu.uvic.marsyas;

public class MarSystemManager {
    public MarSystem create(String type, String name) {
        switch (type) {
            case "Series":
                return new MarSystem.Series(name);
            case "RealvecSource":
                return new MarSystem.RealvecSource(name);
            case "Yin":
                return new MarSystem.Yin(name);
            default:
                throw new IllegalArgumentException("no MarSystem of type " + type);
        }
    }
}
