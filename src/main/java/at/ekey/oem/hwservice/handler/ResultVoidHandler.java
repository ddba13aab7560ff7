/*
 * Handler for requests whose success carries no value, so its results are typed Void.
 */
package at.ekey.oem.hwservice.handler;

/**
 * Handler without json parsing.
 * 
 *
 */
public class ResultVoidHandler extends ResultHandler<Void>  {
    public ResultVoidHandler() {
        super();
    }
    /**
     * Passes the timeout in milliseconds to the base handler; zero or less turns timeout detection
     * off.
     */
    public ResultVoidHandler(long timeoutMS) {
        super(timeoutMS);
    }
}
