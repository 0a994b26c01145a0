/*
 * STAND-IN for the SRCGoogleEngine library, which drives Google Compute Engine and can't be had
 * here. It keeps the project it is connected to and only prints the instance it is asked to stop.
 */
package srcgoogleengine;

public class SRCGoogleEngine {

    private String proyecto;

    public void init(String rp) {
    }

    public void conectarGoogle(String proyecto) {
        this.proyecto = proyecto;
    }

    public void initCapacidad() {
    }

    public void stopInstance(String instancia) {
        System.out.println("SRCGoogleEngine (stand-in): stop instance " + instancia + " of project " + proyecto);
    }
}
