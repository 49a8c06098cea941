package app.engine.core;

import game.MainScreen;

import java.util.Hashtable;

/**
 * STAND-IN for the operator billing service, which can't be had here. It keeps the request's
 * parameters and always answers unpaid; only a test's own call may set paid.
 */
public class PaySession
{
    public static boolean paid;

    private final MainScreen screen;
    private final Hashtable params = new Hashtable();
    private String response = "";

    public PaySession(MainScreen screen)
    {
        this.screen = screen;
    }

    public void reset()
    {
        params.clear();
        response = "";
    }

    public void put(String key, String value)
    {
        if (key != null && value != null) {
            params.put(key, value);
        }
    }

    /** Answers at once: the service is not there, so nothing is paid. */
    public void submit()
    {
        // Fails at once; the stored parameters are never sent.
        response = "激活失败，请稍后重试。";
        screen.startActivation();
    }

    public String getResponse()
    {
        return response;
    }
}
