package com.syderia.enforcement;

/**
 * List of the environments that the system can connect to, and their associated URL's
 */
public enum Environment {

    Dev,
    Test,
    Release;

    /**
     * @return the current environment
     */
    public static Environment getCurrentEnvironment()
    {
        // This always returns Release, so Dev and Test branches in Config are never taken in this
        // build.
        return Release;
    }

    /**
     * The root URL for the data services.
     */
    public String getRootUrl()
    {
        // Every constant returns the same URL.
        return "https://dataservices.meterlot.example";
    }

    /**
     * Gets the default login email address for this environment
     * @return a string with the email address for the given environment.
     */
    public String getDefaultEmail()
    {
        return "";
    }

    @Override
    public String toString()
    {
        // Every constant prints as "Release", so use name() rather than toString() to tell
        // environments apart.
        return "Release";
    }

}
