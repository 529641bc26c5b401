package uk.valvinex.metricbitblaster.util;

public class Filename {
    /**
     * The source file name of the class that calls this, as its stack frame gives it.
     */
    public static String getFileName() {
        // Frame 0 is this method, so frame 1 is its caller. The name is null when the frame
        // carries no source file.
        return new Throwable().getStackTrace()[1].getFileName();
    }
}
