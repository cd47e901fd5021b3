package com.syderia.enforcement;

import com.syderia.enforcement.model.ApplicationSettings;
import com.syderia.enforcement.model.User;

/**
 * A configuration object to handle Config info to connect to different data services.
 * This is used for development, testing and pilot purposes to connect to different environments.
 */
public class Config {


    /**
     * The environment that the application is running in.
     * See the {@link Environment} object for specifics.
     */
    public static Environment Current_Environment = Environment.getCurrentEnvironment();


    private static String _customRootUrl;

    public static String getRootUrl()
    {
        // A custom root URL is honoured only in Dev. A null or empty value falls back to the
        // environment's URL.
        if(Current_Environment == Environment.Dev && _customRootUrl != null && !_customRootUrl.isEmpty())
        {
            return _customRootUrl;
        }
        else
        {
            return Current_Environment.getRootUrl();
        }

    }

    /**
     * The value is stored in any environment but is read only when running in Dev.
     */
    public static void setRootUrl(String rootUrl) {
        _customRootUrl = rootUrl;
    }

    /**
     * The SyderiaDataServices service url
     * @return the URL of the data services including endpoint but with no trailing slashes
     */
    public static String getSyderiaDataServicesUrl(){
        // Service URLs are built by appending a path that starts with a slash, so the root URL
        // must have no trailing slash or the result contains a double slash.
        return getRootUrl() + "/SydeRiaService.svc";
    }

    /**
     * The SyderiaParkingEnforcementService service url
     * @return the URL of the data services including endpoint but with no trailing slashes
     */
    public static String getSyderiaParkingEnforcementServiceUrl(){
        return getRootUrl() + "/SydeRiaParkingEnforcementService.svc";
    }

    /**
     * The SydeRiaParkingCitationService service url
     * @return the URL of the data services including endpoint but with no trailing slashes
     */
    public static String getSyderiaCitationServiceUrl(){
        return getRootUrl() + "/SydeRiaParkingCitationService.svc";
    }

    public static String getSyderiaMaintenanceServiceUrl(){
        return getRootUrl() + "/SydeRiaMaintenanceService.svc";
    }

    public static String getSyderiaInstallationServiceUrl(){
        return getRootUrl() + "/SydeRiaInstallationService.svc";
    }

    /*** Alert e-mail Settings: ***/
    private static String _smtpHost = "localhost";
    private static int _smtpPort = 25;

    public static String getSmtpHost()
    {
        return _smtpHost;
    }
    public static void setSmtpHost(String smtpHost)
    {
        _smtpHost = smtpHost;
    }

    public static int getSmtpPort()
    {
        return _smtpPort;
    }
    public static void setSmtpPort(int smtpPort)
    {
        _smtpPort = smtpPort;
    }

    public static String getAlertEmailSender()
    {
        return "alerts@meterlot.example";
    }

    public static String getAlertEmailRecipient()
    {
        return "enforcement@meterlot.example";
    }

    /**
     * The initial username to enter when the application is booted.
     */
    public static String getDefaultLoginUsername()
    {
        String lastUser = null;
        // Outside Dev, the last successful email is preferred when settings exist. In Dev, the
        // environment default is always used.
        if(ApplicationSettings.getApplicationSettings() != null )lastUser = ApplicationSettings.getApplicationSettings().getLastSuccessfulEmail();

        //Outside dev, the default user is whoever the last successful user was.
        if(!isDev() && lastUser != null) return lastUser;

        //Use the default value for this environment:
        return Current_Environment.getDefaultEmail();
    }

    /**
     * The initial password to enter when the application is booted. Returns empty outside
     * the dev environment.
     */
    public static String getDefaultLoginPassword(){
        if(!isDev()) return "";
        return "password";
    }

    /**
     * Whether the application is the the Development environment.
     */
    public static boolean isDev()
    {
        return Current_Environment == Environment.Dev;
    }

    /**
     * Whether the application is in the test environment.
     */
    public static boolean isTest()
    {
        return Current_Environment == Environment.Test;
    }

    /**
     * Whether the application is in the release environment.
     */
    public static boolean isRelease()
    {
        return Current_Environment == Environment.Release;
    }

    /**
     * Whether the application is being run on an emulator.
     */
    public static boolean EMULATOR = false;

    /*** Printing Settings: ***/
    private static boolean DEBUG_PRINTER_SETTINGS_OVERRIDE_ENABLED = false;
    private static int _ticketPrintingPaperLength = 2020;

    public static int getTicketPrintingPaperLength()
    {
        // The fixed debug values apply only when both Dev and the override flag are true. Values
        // passed to the setters are then ignored.
        if(isDev() && DEBUG_PRINTER_SETTINGS_OVERRIDE_ENABLED) return 1000;
        return _ticketPrintingPaperLength;
    }

    public static void setTicketPrintingPaperLength(int paperLength)
    {
        _ticketPrintingPaperLength = paperLength;
    }

    /**
     * The value that the printing canvas is offset from the top of the paper.
     */
    private static int _ticketPrintingHeaderOffset = 385;
    /**
     * Same rule as the paper length: the Dev override beats any set value.
     */
    public static int getTicketPrintingHeaderOffset()
    {
        if(isDev() && DEBUG_PRINTER_SETTINGS_OVERRIDE_ENABLED) return 50;
        return _ticketPrintingHeaderOffset;
    }

    public static void setTicketPrintingHeaderOffset(int headerOffset)
    {
        _ticketPrintingHeaderOffset = headerOffset;
    }

    private static String _applicationDetails;
    public static String getApplicationDetails()
    {
        return _applicationDetails;
    }
    public static void setApplicationDetails(String appDetails)
    {
        _applicationDetails = appDetails;
    }

    public static String getInitialTicketSearchValue(){
        if(isDev()) return "DETAILED-LOC-TICKET";
        // A current user must exist here, or this throws. An empty search value is returned when
        // no configuration is loaded or tickets use block numbers. Dev always returns the fixed
        // value without touching the user.
        if(User.getCurrentUser().getApplicationConfiguration() == null || User.getCurrentUser().getApplicationConfiguration().getTicketUsesTicketBlockNumber())
        {
            return "";
        }
        else {
            return User.getCurrentUser().getApplicationConfiguration().getTicketReferenceCodeFragment();
        }

    }

    public static int getDefaultMapZoomLevel()
    {
        return 21;
    }

}
