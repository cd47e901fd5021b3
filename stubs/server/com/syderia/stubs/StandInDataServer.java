/*
 * Stand-in for the council's data service, for the tests and the start. The real service cannot
 * be reached here, so this small HTTP server on loopback (the JDK's com.sun.net.httpserver)
 * answers every JSON method the app calls under /SydeRiaParkingEnforcementService.svc and
 * /SydeRiaMaintenanceService.svc, and the media upload endpoint that GetMediaStorageConfiguration
 * names. It keeps its data in memory, seeded from one plain data file (stubs/server/data.json),
 * and does the real work: Authorize checks e-mail and password and hands out a session id (SID)
 * that every later call must carry; what is logged, edited, added or deleted is stored, and
 * searches and gets answer from what it holds, filtered and paged by the request's criteria.
 * Point the app at it with its own setting: Config.Current_Environment = Environment.Dev and
 * Config.setRootUrl(server.getRootUrl()).
 */
package com.syderia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StandInDataServer
{
    // Error codes in the replies. The app names 10002, 11006, 11007, 11019, 11030, 11031, 11032,
    // 11034, 11053, 11067, 113150 and 113151; the others are this stand-in's own.
    private static final int BadRequest = 10000;
    private static final int WrongCredentials = 10001;
    private static final int Unauthorized = 10002;
    private static final int NotFound = 10004;
    private static final int TicketUpgraded = 11006;
    private static final int TicketNotFound = 11007;
    private static final int NoReferenceCode = 11019;
    private static final int AccountNotActivated = 11030;
    private static final int AccountLocked = 11031;
    private static final int TicketInOtherZone = 11032;
    private static final int VehicleNoticeNotFound = 11034;
    private static final int PermitNotAllocated = 11053;
    private static final int TicketAlreadyLogged = 11067;
    private static final int MaintenanceDescriptionMissing = 113150;
    private static final int MaintenanceStreetNameMissing = 113151;

    private static final String EnforcementService = "SydeRiaParkingEnforcementService.svc";
    private static final String MaintenanceService = "SydeRiaMaintenanceService.svc";
    private static final long SessionLifetime = 12 * 60 * 60 * 1000L;
    private static final double SearchRadiusInMetres = 1000;
    private static final double PaymentRadiusInMetres = 25;
    private static final String NewMaintenanceStageId = "490882CB-AA3F-4357-B5F5-9F53811202D5";

    private final File _dataFile;
    private final JSONObject _data;
    private final Map<String, Session> _sessions = new HashMap<>();
    private final Map<String, byte[]> _uploads = new LinkedHashMap<>();
    private final List<JSONObject> _locationUpdates = new ArrayList<>();
    private HttpServer _server;
    private int _maintenanceJobCount;

    private static class Session
    {
        final JSONObject account;
        final long expiresOn;

        Session(JSONObject account, long expiresOn)
        {
            this.account = account;
            this.expiresOn = expiresOn;
        }
    }

    /**
     * A refused request: the reply carries Success false and one error with this code.
     */
    private static class Refusal extends Exception
    {
        final int code;

        Refusal(int code, String message)
        {
            super(message);
            this.code = code;
        }
    }

    /**
     * Seeds from stubs/server/data.json, read relative to the project folder.
     */
    public StandInDataServer() throws IOException, JSONException
    {
        this(new File("stubs/server/data.json"));
    }

    public StandInDataServer(File dataFile) throws IOException, JSONException
    {
        _dataFile = dataFile;
        _data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        resolveRelativeDates(_data, System.currentTimeMillis());
        for (JSONObject ticket : list(_data.getJSONArray("Tickets")))
        {
            JSONObject frog = find(_data.getJSONArray("Frogs"), "Id", text(ticket, "FrogId"));
            ticket.put("FrogDetails", frog == null ? JSONObject.NULL : frogDetails(frog));
        }
    }

    /**
     * Starts listening on a free loopback port.
     */
    public void start() throws IOException
    {
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        _server.createContext("/", this::handle);
        _server.start();
    }

    public void stop()
    {
        if (_server != null)
        {
            _server.stop(0);
            _server = null;
        }
    }

    /**
     * The root the app's Config appends its service paths to, with no trailing slash.
     */
    public String getRootUrl()
    {
        return "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    /**
     * The files received by the upload endpoint, by their storage key (upload path + file name).
     */
    public synchronized Map<String, byte[]> getUploadedFiles()
    {
        return new LinkedHashMap<>(_uploads);
    }

    /**
     * The positions received by UpdateLocation, oldest first: OfficerId, Latitude, Longitude,
     * Timestamp (milliseconds).
     */
    public synchronized List<JSONObject> getLocationUpdates()
    {
        return new ArrayList<>(_locationUpdates);
    }

    /**
     * A copy of the stored ticket with this reference code, as GetTicket would answer it.
     */
    public synchronized JSONObject getTicket(String referenceCode) throws Exception
    {
        return new JSONObject(ticketByCode(referenceCode).toString());
    }

    /**
     * Puts the held data back to the seed (dates made relative to now again), so a test starts
     * from it whatever earlier tests stored. Sessions stay valid.
     */
    public synchronized void reseed() throws IOException, JSONException
    {
        JSONObject seed = new StandInDataServer(_dataFile)._data;
        for (Iterator<String> names = seed.keys(); names.hasNext(); )
        {
            String name = names.next();
            _data.put(name, seed.get(name));
        }
    }

    /**
     * A copy of one of the held collections (Tickets, Frogs, ...), for tests to read what was stored.
     */
    public synchronized JSONArray getStored(String name) throws JSONException
    {
        return new JSONArray(_data.getJSONArray(name).toString());
    }

    // region HTTP

    private void handle(HttpExchange exchange) throws IOException
    {
        int status = 200;
        byte[] reply = new byte[0];
        try
        {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            if (!exchange.getRequestMethod().equals("POST"))
            {
                status = 405;
            }
            else if (path.equals("/upload"))
            {
                status = upload(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            }
            else
            {
                // The app writes its JSON body in UTF-8, as its Content-Type says.
                JSONObject result = call(path, new String(body, StandardCharsets.UTF_8));
                if (result == null)
                {
                    status = 404;
                }
                else
                {
                    reply = result.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            status = 500;
            reply = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(reply);
        }
    }

    /**
     * Runs one service method. Returns null for an unknown service or method.
     */
    private synchronized JSONObject call(String path, String body) throws Exception
    {
        String[] parts = path.split("/");
        if (parts.length != 3) return null;
        String service = parts[1];
        String method = parts[2];
        if (!service.equals(EnforcementService) && !service.equals(MaintenanceService)) return null;

        try
        {
            JSONTokener tokener = new JSONTokener(body);
            Object value = tokener.nextValue();
            if (!(value instanceof JSONObject) || tokener.nextClean() != 0) throw new Refusal(BadRequest, "The request body is not a JSON object.");
            JSONObject request = (JSONObject) value;

            if (service.equals(EnforcementService) && method.equals("Authorize")) return ok(authorize(request));
            JSONObject account = sessionAccount(request);
            JSONObject reply = service.equals(MaintenanceService)
                    ? maintenanceMethod(method, request, account)
                    : enforcementMethod(method, request, account);
            return reply == null ? null : ok(reply);
        }
        catch (Refusal refusal)
        {
            return failure(refusal.code, refusal.getMessage());
        }
        catch (JSONException e)
        {
            return failure(BadRequest, "The request could not be read: " + e.getMessage());
        }
    }

    private JSONObject enforcementMethod(String method, JSONObject request, JSONObject account) throws Exception
    {
        switch (method)
        {
            case "GetParkingEnforcementApplicationSettings":
                // An account of a council on the restricted app gets the configuration that says so.
                JSONObject configuration = new JSONObject(_data.getJSONObject("ApplicationConfiguration").toString());
                return new JSONObject().put("ApplicationConfiguration", configuration.put("UsesRestrictedPEOApplication",
                        account.optBoolean("UsesRestrictedPEOApplication", configuration.getBoolean("UsesRestrictedPEOApplication"))));
            case "GetParkingEnforcementOfficerProfiles":
                return new JSONObject().put("ParkingEnforcementOfficerProfiles", _data.getJSONArray("OfficerProfiles"));
            case "GetSuppressions":
                return new JSONObject().put("Suppressions", _data.getJSONArray("Suppressions"));
            case "GetTicketReasons":
                return new JSONObject().put("TicketReasons", _data.getJSONArray("TicketReasons"))
                        .put("FrogTicketReasons", _data.getJSONArray("FrogTicketReasons"));
            case "GetStreetNames":
                return new JSONObject().put("StreetNames", _data.getJSONArray("StreetNames"));
            case "GetVehicleDetails":
                return new JSONObject().put("VehicleColors", _data.getJSONArray("VehicleColors"))
                        .put("VehicleTypes", _data.getJSONArray("VehicleTypes"))
                        .put("VehicleBrands", _data.getJSONArray("VehicleBrands"));
            case "GetParkingTimeZones": return getParkingTimeZones(request);
            case "GetFrogs": return getFrogs(request);
            case "GetFrog": return getFrog(request);
            case "GetFrogsInEnforcementRegion": return getFrogsInEnforcementRegion(request);
            case "GetEnforcementRegions": return getEnforcementRegions(request);
            case "LogTicket": return logTicket(request, account);
            case "LogFrogTicket": return logFrogTicket(request, account);
            case "GetTickets": return getTickets(request);
            case "GetTicket": return getTicket(request);
            case "EditTicket": return editTicket(request);
            case "AddMediaFilesToTicket": return addMediaFilesToTicket(request);
            case "GetPayments": return getPayments(request);
            case "SuppressInfringement": return suppressInfringement(request);
            case "UpdateLocation": return updateLocation(request, account);
            case "GetMediaStorageConfiguration": return getMediaStorageConfiguration(request);
            case "GetPermits": return getPermits(request);
            case "GetPermit": return getPermit(request);
            case "GetPermitNotifications": return getPermitNotifications(request);
            case "AddPermitNotification": return addPermitNotification(request, account);
            case "GetVehicleNotices": return getVehicleNotices(request);
            case "AddVehicleNotice": return addVehicleNotice(request);
            case "EditVehicleNotice": return editVehicleNotice(request);
            case "DeleteVehicleNotice": return deleteVehicleNotice(request);
            default: return null;
        }
    }

    private JSONObject maintenanceMethod(String method, JSONObject request, JSONObject account) throws Exception
    {
        switch (method)
        {
            case "GetFrogs":
                List<JSONObject> frogs = new ArrayList<>();
                for (JSONObject frog : frogsNear(request)) frogs.add(maintenanceFrogJson(frog));
                return page(new JSONObject(), "Frogs", frogs, request, 20);
            case "GetFrog":
                return new JSONObject().put("Frog", maintenanceFrogJson(frog(request)));
            case "AddMaintenanceJob": return addMaintenanceJob(request, account);
            default: return null;
        }
    }

    // endregion

    // region Accounts and sessions

    private JSONObject authorize(JSONObject request) throws Exception
    {
        JSONObject account = find(_data.getJSONArray("Accounts"), "Email", text(request, "UID"));
        if (account == null || !account.getString("Password").equals(request.optString("Password")))
            throw new Refusal(WrongCredentials, "The e-mail address or password is incorrect.");
        String status = account.optString("Status", "Active");
        if (status.equals("NotActivated")) throw new Refusal(AccountNotActivated, "This account has not been activated.");
        if (status.equals("Locked")) throw new Refusal(AccountLocked, "This account is locked.");

        JSONObject reply = sessionJson(account)
                .put("UserRoles", account.getJSONArray("Roles"))
                .put("UsesRestrictedPEOApplication", account.optBoolean("UsesRestrictedPEOApplication", false))
                .put("CanUseDefaultEnforcementProfile", account.optBoolean("CanUseDefaultEnforcementProfile", true))
                .put("OfficerId", account.optString("OfficerId"));
        // Each alternative account is another account of the same person, with its own session.
        JSONArray alternatives = new JSONArray();
        JSONArray alternativeEmails = account.optJSONArray("AlternativeAccounts");
        for (int i = 0; alternativeEmails != null && i < alternativeEmails.length(); i++)
        {
            JSONObject alternative = find(_data.getJSONArray("Accounts"), "Email", alternativeEmails.getString(i));
            if (alternative != null) alternatives.put(sessionJson(alternative).put("Name", alternative.getString("Name")));
        }
        return reply.put("AlternativeAccounts", alternatives.length() > 0 ? alternatives : JSONObject.NULL);
    }

    private JSONObject sessionJson(JSONObject account) throws JSONException
    {
        String sid = UUID.randomUUID().toString();
        Session session = new Session(account, System.currentTimeMillis() + SessionLifetime);
        _sessions.put(sid, session);
        return new JSONObject().put("SID", sid).put("ExpiresOn", jsonDate(session.expiresOn));
    }

    private JSONObject sessionAccount(JSONObject request) throws Refusal
    {
        Session session = _sessions.get(text(request, "SID"));
        if (session == null || session.expiresOn < System.currentTimeMillis())
            throw new Refusal(Unauthorized, "The session is not valid. Please log in again.");
        return session.account;
    }

    // endregion

    // region Frogs, regions and parking time zones

    private JSONObject getParkingTimeZones(JSONObject request) throws Exception
    {
        int day = request.optInt("DayOfWeek", -1);
        JSONArray zones = new JSONArray();
        for (JSONObject zone : list(_data.getJSONArray("ParkingTimeZones")))
        {
            if (contains(zone.getJSONArray("DaysOfWeek"), day)) zones.put(new JSONObject(zone.toString()).put("DayOfWeek", day));
        }
        return new JSONObject().put("ParkingTimeZones", zones);
    }

    private JSONObject getFrogs(JSONObject request) throws Exception
    {
        List<JSONObject> frogs = new ArrayList<>();
        for (JSONObject frog : frogsNear(request))
        {
            JSONObject json = frogJson(frog);
            if (matchesSearchOption(json, request)) frogs.add(json);
        }
        return page(new JSONObject(), "Frogs", frogs, request, 10);
    }

    private JSONObject getFrog(JSONObject request) throws Exception
    {
        JSONObject frog = frog(request);
        JSONObject ticket = currentTicket(frog);
        return new JSONObject().put("Frog", frogJson(frog)).put("Ticket", ticket == null ? JSONObject.NULL : ticket);
    }

    private JSONObject getFrogsInEnforcementRegion(JSONObject request) throws Exception
    {
        JSONObject region = region(text(request, "RegionId"));
        List<JSONObject> frogs = new ArrayList<>();
        for (JSONObject frog : regionFrogs(region))
        {
            JSONObject json = frogJson(frog);
            if (onLevel(frog, request) && matchesSearchOption(json, request)) frogs.add(json);
        }
        frogs.sort(Comparator.comparing(frog -> frog.optString("BayName")));
        JSONObject reply = new JSONObject().put("Region", new JSONObject()
                .put("Name", region.getString("Name")).put("Locations", region.getJSONArray("Locations")));
        return page(reply, "Frogs", frogs, request, 10);
    }

    private JSONObject getEnforcementRegions(JSONObject request) throws Exception
    {
        String profileId = text(request, "PEOProfileId");
        JSONArray regions = new JSONArray();
        for (JSONObject region : list(_data.getJSONArray("Regions")))
        {
            JSONArray profileIds = region.optJSONArray("ProfileIds");
            if (!profileId.isEmpty() && profileIds != null && profileIds.length() > 0 && !contains(profileIds, profileId)) continue;

            int occupied = 0, infringing = 0;
            List<JSONObject> frogs = regionFrogs(region);
            for (JSONObject frog : frogs)
            {
                JSONObject json = frogJson(frog);
                if (json.getBoolean("CanLogTicket")) infringing++;
                else if (!json.isNull("OccupiedOn")) occupied++;
            }
            int appliedPermits = 0;
            for (JSONObject permit : list(_data.getJSONArray("Permits")))
            {
                if (contains(permit.getJSONArray("RegionIds"), region.getString("Id")) && !permit.getBoolean("Cancelled")
                        && millis(permit.optString("ExpiresOn")) > System.currentTimeMillis()) appliedPermits++;
            }
            regions.put(new JSONObject(region.toString())
                    .put("LastUpdatedOn", jsonDate(System.currentTimeMillis()))
                    .put("TotalFrogCount", frogs.size())
                    .put("VacantFrogCount", frogs.size() - occupied - infringing)
                    .put("OccupiedFrogCount", occupied)
                    .put("InfringingFrogCount", infringing)
                    .put("AppliedPermitCount", appliedPermits));
        }
        return new JSONObject().put("Regions", regions);
    }

    /**
     * SearchOption 2 asks for jobs only (frogs that can be ticketed now); 1 asks for every frog.
     */
    private static boolean matchesSearchOption(JSONObject frogJson, JSONObject request) throws JSONException
    {
        return request.optInt("SearchOption", 1) != 2 || frogJson.getBoolean("CanLogTicket");
    }

    private static boolean onLevel(JSONObject frog, JSONObject request)
    {
        return !request.has("Level") || frog.optInt("Level") == request.optInt("Level");
    }

    /**
     * Frogs on the request's level within the search radius of its Location, nearest first.
     */
    private List<JSONObject> frogsNear(JSONObject request) throws Exception
    {
        JSONObject location = request.optJSONObject("Location");
        if (location == null) throw new Refusal(BadRequest, "A location is required.");
        List<JSONObject> frogs = new ArrayList<>();
        for (JSONObject frog : list(_data.getJSONArray("Frogs")))
        {
            if (onLevel(frog, request) && distance(frog.getJSONObject("Location"), location) <= SearchRadiusInMetres) frogs.add(frog);
        }
        frogs.sort(Comparator.comparingDouble(frog -> distance(frog.optJSONObject("Location"), location)));
        return frogs;
    }

    private List<JSONObject> regionFrogs(JSONObject region) throws JSONException
    {
        List<JSONObject> frogs = new ArrayList<>();
        for (JSONObject frog : list(_data.getJSONArray("Frogs")))
        {
            if (contains(region.getJSONArray("FrogIds"), frog.getString("Id"))) frogs.add(frog);
        }
        return frogs;
    }

    /**
     * A frog as the app's Job reads it. The infringement starts at the earliest of the zone's
     * time limit and, in a zone that requires payment, the payment's expiry (or the grace period
     * when nothing was paid). The frog is a job once that time has passed, unless it is
     * suppressed.
     */
    private JSONObject frogJson(JSONObject frog) throws JSONException
    {
        long now = System.currentTimeMillis();
        JSONObject zone = find(_data.getJSONArray("ParkingTimeZones"), "Id", frog.getString("ParkingTimeZoneId"));
        long occupiedOn = millis(frog.optString("OccupiedOn"));
        long paidUntil = 0, infringingOn = 0;
        if (occupiedOn != 0)
        {
            for (JSONObject payment : list(_data.getJSONArray("Payments")))
            {
                if (payment.optString("BayName").equalsIgnoreCase(frog.getString("BayName")) && millis(payment.optString("MadeOn")) >= occupiedOn)
                    paidUntil = Math.max(paidUntil, millis(payment.optString("ExpiresOn")));
            }
            infringingOn = Long.MAX_VALUE;
            if (zone.optInt("MaximumOccupationTimeInMinutes") > 0)
                infringingOn = occupiedOn + zone.getInt("MaximumOccupationTimeInMinutes") * 60000L;
            if (zone.optBoolean("RequiresPayment"))
                infringingOn = Math.min(infringingOn, paidUntil != 0 ? paidUntil : occupiedOn + zone.optInt("GracePeriodInMinutes") * 60000L);
            if (infringingOn == Long.MAX_VALUE) infringingOn = 0;
        }
        JSONObject suppression = activeSuppression(frog);
        JSONObject ticket = currentTicket(frog);
        JSONObject currentTicket = ticket == null ? null : new JSONObject()
                .put("ReferenceCode", ticket.getString("ReferenceCode"))
                .put("AttachedTickets", ticket.getJSONArray("AttachedTickets"))
                .put("IssuedAsWarning", ticket.getBoolean("IssuedAsWarning"));
        return new JSONObject()
                .put("Id", frog.getString("Id"))
                .put("BayName", frog.getString("BayName"))
                .put("Location", frog.getJSONObject("Location"))
                .put("OccupiedOn", dateOrNull(occupiedOn))
                .put("InfringementToBeRaisedAfter", dateOrNull(infringingOn))
                .put("PaymentExpiresOn", dateOrNull(paidUntil))
                .put("CurrentTicket", orNull(currentTicket))
                .put("ParkingTimeZone", zone)
                .put("CurrentSuppression", orNull(suppression))
                .put("CanLogTicket", infringingOn != 0 && now > infringingOn && suppression == null);
    }

    private JSONObject maintenanceFrogJson(JSONObject frog) throws JSONException
    {
        return new JSONObject()
                .put("Id", frog.getString("Id"))
                .put("BayName", frog.getString("BayName"))
                .put("Location", frog.getJSONObject("Location"))
                .put("ParkingTimeZone", find(_data.getJSONArray("ParkingTimeZones"), "Id", frog.getString("ParkingTimeZoneId")))
                .put("MaintenanceJobs", frog.optJSONArray("MaintenanceJobs") == null ? new JSONArray() : frog.getJSONArray("MaintenanceJobs"));
    }

    private static JSONObject frogDetails(JSONObject frog) throws JSONException
    {
        return new JSONObject().put("Id", frog.getString("Id")).put("BayName", frog.getString("BayName"))
                .put("OccupiedOn", frog.opt("OccupiedOn") == null ? JSONObject.NULL : frog.get("OccupiedOn"))
                .put("Location", frog.getJSONObject("Location"));
    }

    /**
     * A suppression with an end time lasts until then; one without (suppressed for the
     * occupation) lasts while the frog keeps the occupation it was applied to.
     */
    private static JSONObject activeSuppression(JSONObject frog) throws JSONException
    {
        JSONObject suppression = frog.optJSONObject("Suppression");
        if (suppression == null) return null;
        long until = millis(suppression.optString("SuppressedUntil"));
        boolean active = until != 0
                ? until > System.currentTimeMillis()
                : millis(suppression.optString("ForOccupiedOn")) == millis(frog.optString("OccupiedOn"));
        return active ? suppression : null;
    }

    /**
     * The latest ticket logged against the frog during its current occupation.
     */
    private JSONObject currentTicket(JSONObject frog) throws JSONException
    {
        long occupiedOn = millis(frog.optString("OccupiedOn"));
        if (occupiedOn == 0) return null;
        JSONObject current = null;
        for (JSONObject ticket : list(_data.getJSONArray("Tickets")))
        {
            long issuedOn = millis(ticket.getString("IssuedOn"));
            if (text(ticket, "FrogId").equals(frog.getString("Id")) && issuedOn >= occupiedOn
                    && (current == null || issuedOn >= millis(current.getString("IssuedOn")))) current = ticket;
        }
        return current;
    }

    private JSONObject frog(JSONObject request) throws Exception
    {
        JSONObject frog = find(_data.getJSONArray("Frogs"), "Id", text(request, "FrogId"));
        if (frog == null) throw new Refusal(NotFound, "The frog does not exist.");
        return frog;
    }

    private JSONObject region(String id) throws Exception
    {
        JSONObject region = find(_data.getJSONArray("Regions"), "Id", id);
        if (region == null) throw new Refusal(NotFound, "The enforcement region does not exist.");
        return region;
    }

    private JSONObject suppressInfringement(JSONObject request) throws Exception
    {
        JSONObject frog = frog(request);
        JSONObject type = find(_data.getJSONArray("Suppressions"), "Id", text(request, "SuppressionId"));
        if (type == null) throw new Refusal(NotFound, "The suppression does not exist.");
        long now = System.currentTimeMillis();
        int minutes = request.optInt("MinutesToSuppress") > 0 ? request.getInt("MinutesToSuppress") : type.optInt("MinutesToSuppress");
        String reason = text(request, "ReasonForSuppression");
        JSONArray customFields = request.optJSONArray("CustomFields");
        // SuppressionType 0 suppresses for the whole occupation, the others for the minutes given.
        frog.put("Suppression", new JSONObject()
                .put("SuppressionId", type.getString("Id"))
                .put("SuppressedOn", jsonDate(now))
                .put("SuppressedUntil", type.optInt("SuppressionType") == 0 ? JSONObject.NULL : jsonDate(now + minutes * 60000L))
                .put("Reason", reason.isEmpty() ? type.optString("Reason") : reason)
                .put("ExtendedDetails", new JSONObject().put("CustomFields", customFields == null ? new JSONArray() : customFields))
                .put("ForOccupiedOn", frog.opt("OccupiedOn") == null ? JSONObject.NULL : frog.get("OccupiedOn")));
        return new JSONObject();
    }

    // endregion

    // region Tickets

    private JSONObject logTicket(JSONObject request, JSONObject account) throws Exception
    {
        JSONObject logged = find(_data.getJSONArray("Tickets"), "TicketId", text(request, "TicketId"));
        if (logged != null) return alreadyLogged(logged, null);

        JSONObject ticket = newTicket(request, account, null);
        storeTicket(ticket);
        return new JSONObject().put("TicketReferenceCode", ticket.getString("ReferenceCode")).put("IssuedOn", ticket.getString("IssuedOn"));
    }

    private JSONObject logFrogTicket(JSONObject request, JSONObject account) throws Exception
    {
        JSONObject frog = frog(request);
        JSONObject logged = find(_data.getJSONArray("Tickets"), "TicketId", text(request, "TicketId"));
        if (logged != null) return alreadyLogged(logged, frog);

        JSONObject ticket = newTicket(request, account, currentTicket(frog));
        ticket.put("FrogId", frog.getString("Id"))
                .put("FrogDetails", frogDetails(frog))
                .put("Location", frog.getJSONObject("Location"))
                .put("ParkingTimeZoneId", frog.getString("ParkingTimeZoneId"));
        storeTicket(ticket);
        int minutes = request.optInt("MinutesToSuppress");
        if (minutes > 0)
        {
            long now = System.currentTimeMillis();
            frog.put("Suppression", new JSONObject()
                    .put("SuppressedOn", jsonDate(now))
                    .put("SuppressedUntil", jsonDate(now + minutes * 60000L))
                    .put("Reason", "Ticketed")
                    .put("ExtendedDetails", new JSONObject().put("CustomFields", new JSONArray())));
        }
        return new JSONObject().put("Frog", frogJson(frog))
                .put("TicketReferenceCode", ticket.getString("ReferenceCode")).put("IssuedOn", ticket.getString("IssuedOn"));
    }

    /**
     * A ticket whose TicketId was logged before (a resent request): the reply is a failure with
     * error 11067 that still carries the logged ticket's details, which the app reads as success.
     */
    private JSONObject alreadyLogged(JSONObject ticket, JSONObject frog) throws JSONException
    {
        JSONObject reply = failure(TicketAlreadyLogged, "This ticket has already been logged.")
                .put("TicketReferenceCode", ticket.getString("ReferenceCode")).put("IssuedOn", ticket.getString("IssuedOn"));
        return frog == null ? reply : reply.put("Frog", frogJson(frog));
    }

    /**
     * Builds a ticket from a LogTicket or LogFrogTicket request. Reasons and attached tickets
     * start from the previous ticket (an upgrade) or the frog's current ticket, then the
     * request's operations add (1) or delete (2) entries.
     */
    private JSONObject newTicket(JSONObject request, JSONObject account, JSONObject frogTicket) throws Exception
    {
        String referenceCode = text(request, "NewTicketReferenceCode");
        if (referenceCode.isEmpty()) throw new Refusal(NoReferenceCode, "No ticket reference code was given.");
        String previousCode = text(request, "PreviousTicketReferenceCode");
        JSONObject previous = previousCode.isEmpty() ? null : ticketByCode(previousCode);
        JSONObject base = previous != null ? previous : frogTicket;

        JSONObject extendedDetails = request.optJSONObject("ExtendedDetails");
        if (extendedDetails == null) extendedDetails = base != null ? base.getJSONObject("ExtendedDetails") : new JSONObject();
        return new JSONObject()
                .put("TicketId", text(request, "TicketId"))
                .put("ReferenceCode", referenceCode)
                .put("PreviousTicketReferenceCode", previousCode)
                .put("IssuedOn", jsonDate(System.currentTimeMillis()))
                .put("IssuedBy", account.optString("OfficerId"))
                .put("ValueInLocalCurrency", request.optDouble("TicketValueInLocalCurrency", 0))
                .put("IssuedAsWarning", request.optBoolean("IssuedAsWarning"))
                .put("RegionId", orNull(text(request, "RegionId")))
                .put("Location", orNull(request.optJSONObject("Location")))
                .put("ChalkedOn", orNull(text(request, "ChalkedOn")))
                .put("ParkingTimeZoneId", orNull(text(request, "ParkingTimeZoneId")))
                .put("ExtendedDetails", extendedDetails)
                .put("TicketReasons", applyOperations(base == null ? null : base.getJSONArray("TicketReasons"),
                        request.optJSONArray("AttachedTicketReasons"), "TicketReasonId", "Id"))
                .put("AttachedTickets", applyOperations(base == null ? null : base.getJSONArray("AttachedTickets"),
                        request.optJSONArray("AttachedTickets"), "ReferenceCode", "ReferenceCode"))
                .put("FrogDetails", JSONObject.NULL)
                .put("IsOverridden", false);
    }

    /**
     * Stores a new ticket; the ticket it upgrades (its previous reference code) is overridden.
     */
    private void storeTicket(JSONObject ticket) throws Exception
    {
        String previousCode = ticket.getString("PreviousTicketReferenceCode");
        if (!previousCode.isEmpty()) ticketByCode(previousCode).put("IsOverridden", true);
        _data.getJSONArray("Tickets").put(ticket);
    }

    private static JSONArray applyOperations(JSONArray current, JSONArray operations, String requestKey, String storedKey) throws JSONException
    {
        List<JSONObject> items = current == null ? new ArrayList<>() : list(current);
        for (JSONObject operation : operations == null ? new ArrayList<JSONObject>() : list(operations))
        {
            String id = text(operation, requestKey);
            items.removeIf(item -> item.optString(storedKey).equalsIgnoreCase(id));
            if (operation.optInt("Operation") == 1)
                items.add(new JSONObject().put(storedKey, id).put("ValueInLocalCurrency", operation.opt("ValueInLocalCurrency") == null ? JSONObject.NULL : operation.get("ValueInLocalCurrency")));
        }
        return new JSONArray(items);
    }

    private JSONObject getTicket(JSONObject request) throws Exception
    {
        JSONObject ticket = ticketByCode(text(request, "TicketReferenceCode"));
        String regionId = text(request, "RegionId");
        if (!regionId.isEmpty() && !ticket.isNull("RegionId") && !ticket.getString("RegionId").equalsIgnoreCase(regionId))
            throw new Refusal(TicketInOtherZone, "This ticket was issued in another zone.");
        return new JSONObject().put("Ticket", ticket);
    }

    private JSONObject getTickets(JSONObject request) throws Exception
    {
        String regionId = text(request, "RegionId");
        String plate = normalise(text(request, "VehicleRegistrationNumber"));
        String reasonId = text(request, "TicketReasonId");
        long issuedOn = millis(text(request, "IssuedOn"));
        List<JSONObject> tickets = new ArrayList<>();
        for (JSONObject ticket : list(_data.getJSONArray("Tickets")))
        {
            if (!regionId.isEmpty() && !text(ticket, "RegionId").equalsIgnoreCase(regionId)) continue;
            if (!plate.isEmpty() && !normalise(text(ticket.getJSONObject("ExtendedDetails"), "VehicleRegistrationNumber")).equals(plate)) continue;
            if (!reasonId.isEmpty() && find(ticket.getJSONArray("TicketReasons"), "Id", reasonId) == null) continue;
            if (issuedOn != 0 && !sameDay(issuedOn, millis(ticket.getString("IssuedOn")))) continue;
            tickets.add(ticket);
        }
        tickets.sort(Comparator.comparingLong((JSONObject ticket) -> millis(ticket.optString("IssuedOn"))).reversed());
        return page(new JSONObject(), "Tickets", tickets, request, 25);
    }

    private JSONObject editTicket(JSONObject request) throws Exception
    {
        JSONObject ticket = ticketByCode(text(request, "ReferenceCode"));
        String servedMethodId = text(request, "ServedMethodId");
        if (find(_data.getJSONObject("ApplicationConfiguration").getJSONArray("TicketServedMethods"), "Id", servedMethodId) == null)
            throw new Refusal(NotFound, "The served method does not exist.");
        ticket.getJSONObject("ExtendedDetails").put("ServedMethodId", servedMethodId);
        return new JSONObject();
    }

    private JSONObject addMediaFilesToTicket(JSONObject request) throws Exception
    {
        JSONObject extendedDetails = ticketByCode(text(request, "ReferenceCode")).getJSONObject("ExtendedDetails");
        if (extendedDetails.optJSONArray("MediaFiles") == null) extendedDetails.put("MediaFiles", new JSONArray());
        JSONArray mediaFiles = request.optJSONArray("MediaFiles");
        for (int i = 0; mediaFiles != null && i < mediaFiles.length(); i++)
        {
            extendedDetails.getJSONArray("MediaFiles").put(mediaFiles.getJSONObject(i));
        }
        return new JSONObject();
    }

    /**
     * Finds a ticket by reference code, ignoring case, spaces and separators. A ticket that a
     * later ticket upgraded is refused with 11006.
     */
    private JSONObject ticketByCode(String referenceCode) throws Exception
    {
        for (JSONObject ticket : list(_data.getJSONArray("Tickets")))
        {
            if (!referenceCode.isEmpty() && normalise(ticket.getString("ReferenceCode")).equals(normalise(referenceCode)))
            {
                if (ticket.optBoolean("IsOverridden")) throw new Refusal(TicketUpgraded, "This ticket has already been upgraded.");
                return ticket;
            }
        }
        throw new Refusal(TicketNotFound, "A ticket with this reference code does not exist.");
    }

    // endregion

    // region Payments, locations and media

    private JSONObject getPayments(JSONObject request) throws Exception
    {
        String regionId = text(request, "RegionId");
        JSONObject location = request.optJSONObject("Location");
        String term = normalise(text(request, "SearchTerm"));
        List<JSONObject> payments = new ArrayList<>();
        for (JSONObject payment : list(_data.getJSONArray("Payments")))
        {
            if (!regionId.isEmpty() && !text(payment, "RegionId").equalsIgnoreCase(regionId)) continue;
            if (location != null)
            {
                JSONObject frog = find(_data.getJSONArray("Frogs"), "BayName", text(payment, "BayName"));
                if (frog == null || distance(frog.getJSONObject("Location"), location) > PaymentRadiusInMetres) continue;
            }
            if (!term.isEmpty() && !normalise(text(payment, "VehicleRegistrationNumber")).contains(term)
                    && !normalise(text(payment, "BayName")).contains(term)) continue;
            payments.add(payment);
        }
        payments.sort(Comparator.comparingLong((JSONObject payment) -> millis(payment.optString("MadeOn"))).reversed());
        return page(new JSONObject(), "Payments", payments, request, 100);
    }

    private JSONObject updateLocation(JSONObject request, JSONObject account) throws Exception
    {
        JSONObject location = request.optJSONObject("Location");
        if (location == null) throw new Refusal(BadRequest, "A location is required.");
        _locationUpdates.add(new JSONObject()
                .put("OfficerId", account.optString("OfficerId"))
                .put("Latitude", location.getDouble("Latitude"))
                .put("Longitude", location.getDouble("Longitude"))
                .put("Timestamp", millis(text(request, "Timestamp"))));
        return new JSONObject();
    }

    /**
     * Names this server's upload endpoint, with a signed policy (in the form of a storage
     * service's browser upload) that lets the folder's files be stored under media/FOLDER/.
     */
    private JSONObject getMediaStorageConfiguration(JSONObject request) throws Exception
    {
        String folder = text(request, "MediaFolderName");
        if (folder.isEmpty() || !folder.matches("[A-Za-z0-9_-]+")) throw new Refusal(BadRequest, "A media folder name is required.");
        String uploadPath = "media/" + folder + "/";
        JSONObject storage = _data.getJSONObject("MediaStorage");
        JSONObject policy = new JSONObject()
                .put("expiration", Instant.ofEpochMilli(System.currentTimeMillis() + 60 * 60 * 1000L).toString())
                .put("conditions", new JSONArray()
                        .put(new JSONObject().put("acl", "public-read"))
                        .put(new JSONArray().put("starts-with").put("$key").put(uploadPath)));
        String encodedPolicy = Base64.getEncoder().encodeToString(policy.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject()
                .put("AmazonS3RootUrl", getRootUrl() + "/upload")
                .put("AmazonS3AccessKey", storage.getString("AccessKeyId"))
                .put("SignedPolicy", sign(encodedPolicy))
                .put("Policy", encodedPolicy)
                .put("MediaUploadPath", uploadPath);
    }

    /**
     * The upload endpoint: a multipart form POST with key, acl, AWSAccessKeyId, Policy, Signature
     * and file. Stores the file under its key when the access key, signature, expiry and policy
     * conditions hold: 204, otherwise 403 (400 for a body that is not such a form).
     */
    private synchronized int upload(String contentType, byte[] body) throws Exception
    {
        Matcher boundaryMatcher = Pattern.compile("boundary=(\\S+)").matcher(contentType == null ? "" : contentType);
        if (!boundaryMatcher.find()) return 400;
        Map<String, byte[]> parts = multipartParts(body, boundaryMatcher.group(1));
        if (!parts.containsKey("file") || !parts.containsKey("key") || !parts.containsKey("Policy") || !parts.containsKey("Signature")) return 400;

        String policyText = new String(parts.get("Policy"), StandardCharsets.UTF_8);
        boolean allowed = new String(parts.getOrDefault("AWSAccessKeyId", new byte[0]), StandardCharsets.UTF_8)
                        .equals(_data.getJSONObject("MediaStorage").getString("AccessKeyId"))
                && sign(policyText).equals(new String(parts.get("Signature"), StandardCharsets.UTF_8));
        if (allowed)
        {
            JSONObject policy = new JSONObject(new String(Base64.getDecoder().decode(policyText), StandardCharsets.UTF_8));
            allowed = Instant.parse(policy.getString("expiration")).toEpochMilli() > System.currentTimeMillis();
            JSONArray conditions = policy.getJSONArray("conditions");
            // Only the conditions listed in the policy are checked; a form field that no condition
            // names is accepted here, whereas Amazon S3 refuses a POST upload whose form carries a
            // field that the policy does not cover.
            for (int i = 0; allowed && i < conditions.length(); i++)
            {
                JSONObject exact = conditions.optJSONObject(i);
                if (exact != null)
                {
                    String field = exact.keys().next();
                    allowed = exact.getString(field).equals(new String(parts.getOrDefault(field, new byte[0]), StandardCharsets.UTF_8));
                }
                else
                {
                    JSONArray startsWith = conditions.getJSONArray(i);
                    String value = new String(parts.getOrDefault(startsWith.getString(1).substring(1), new byte[0]), StandardCharsets.UTF_8);
                    allowed = value.startsWith(startsWith.getString(2));
                }
            }
        }
        // A refusal here has an empty body, while Amazon S3 answers a refused upload with an XML
        // error document.
        if (!allowed) return 403;
        // The key is stored exactly as sent; Amazon S3 replaces ${filename} in the key with the
        // uploaded file's name, and this code does not.
        _uploads.put(new String(parts.get("key"), StandardCharsets.UTF_8), parts.get("file"));
        return 204;
    }

    /**
     * The form's parts by name. Each part follows a CRLF, "--", the boundary and a CRLF, then its
     * headers, an empty line and its content up to the next CRLF "--" boundary.
     */
    private static Map<String, byte[]> multipartParts(byte[] body, String boundary)
    {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        Map<String, byte[]> parts = new HashMap<>();
        int start = indexOf(data, delimiter, 0);
        while (start >= 0)
        {
            int partStart = start + delimiter.length + 2;
            int end = indexOf(data, delimiter, partStart);
            if (end < 0 || partStart > data.length) break;
            String part = new String(data, partStart, end - partStart, StandardCharsets.ISO_8859_1);
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headersEnd >= 0 && name.find() && name.start() < headersEnd)
            {
                byte[] content = new byte[end - partStart - headersEnd - 4];
                System.arraycopy(data, partStart + headersEnd + 4, content, 0, content.length);
                parts.put(name.group(1), content);
            }
            start = end;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from)
    {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++)
        {
            for (int j = 0; j < pattern.length; j++)
            {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private String sign(String encodedPolicy) throws Exception
    {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(_data.getJSONObject("MediaStorage").getString("SecretKey").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(encodedPolicy.getBytes(StandardCharsets.UTF_8)));
    }

    // endregion

    // region Permits

    private JSONObject getPermits(JSONObject request) throws Exception
    {
        String organizationAssignedId = text(request, "OrganizationAssignedId");
        String plate = text(request, "PermitHoldersVehicleRegistrationNumber");
        String rfId = normalise(text(request, "RFId"));
        List<JSONObject> permits = new ArrayList<>();
        for (JSONObject permit : list(_data.getJSONArray("Permits")))
        {
            String assignedId = text(permit, "OrganizationAssignedId");
            if (!organizationAssignedId.isEmpty() && !matches(organizationAssignedId, assignedId)
                    && !matches(organizationAssignedId, text(permit, "PermitPrefix") + assignedId)) continue;
            if (!rfId.isEmpty() && !rfId.equals(normalise(text(permit, "RFId")))) continue;
            if (!plate.isEmpty() && permitPlates(permit).stream().noneMatch(permitPlate -> matches(plate, permitPlate))) continue;
            permits.add(permitJson(permit));
        }
        return page(new JSONObject(), "Permits", permits, request, 25);
    }

    private JSONObject getPermit(JSONObject request) throws Exception
    {
        JSONObject permit = permit(text(request, "PermitId"));
        if (permit.getJSONArray("PermitHolders").length() == 0) throw new Refusal(PermitNotAllocated, "This permit is not allocated to a user.");
        return new JSONObject().put("Permit", permitJson(permit));
    }

    private JSONObject getPermitNotifications(JSONObject request) throws Exception
    {
        String permitId = permit(text(request, "PermitId")).getString("Id");
        List<JSONObject> notifications = new ArrayList<>();
        for (JSONObject notification : list(_data.getJSONArray("PermitNotifications")))
        {
            if (notification.getString("PermitId").equals(permitId)) notifications.add(notification);
        }
        notifications.sort(Comparator.comparingLong((JSONObject notification) -> millis(notification.optString("RecordedOn"))).reversed());
        return page(new JSONObject(), "PermitNotifications", notifications, request, 25);
    }

    private JSONObject addPermitNotification(JSONObject request, JSONObject account) throws Exception
    {
        JSONObject template = _data.getJSONObject("NewPermitNotification");
        _data.getJSONArray("PermitNotifications").put(new JSONObject()
                .put("Id", UUID.randomUUID().toString())
                .put("PermitId", permit(text(request, "PermitId")).getString("Id"))
                .put("PermitNotificationType", template.getJSONObject("PermitNotificationType"))
                .put("PermitNotificationState", template.getJSONObject("PermitNotificationState"))
                .put("RecordedOn", jsonDate(System.currentTimeMillis()))
                .put("RecordedBy", account.optString("OfficerId")));
        return new JSONObject();
    }

    private JSONObject permit(String id) throws Exception
    {
        JSONObject permit = find(_data.getJSONArray("Permits"), "Id", id);
        if (permit == null) throw new Refusal(NotFound, "The permit does not exist.");
        return permit;
    }

    private static List<String> permitPlates(JSONObject permit) throws JSONException
    {
        List<String> plates = new ArrayList<>();
        for (int i = 0; i < permit.getJSONArray("VehicleRegistrationNumbers").length(); i++)
            plates.add(normalise(permit.getJSONArray("VehicleRegistrationNumbers").getString(i)));
        for (JSONObject holder : list(permit.getJSONArray("PermitHolders")))
        {
            JSONArray holderPlates = holder.optJSONArray("VehicleRegistrationNumbers");
            for (int i = 0; holderPlates != null && i < holderPlates.length(); i++) plates.add(normalise(holderPlates.getString(i)));
        }
        return plates;
    }

    /**
     * A permit as the app's Permit reads it: its frog and its regions (name and outline).
     */
    private JSONObject permitJson(JSONObject permit) throws JSONException
    {
        JSONObject frog = find(_data.getJSONArray("Frogs"), "Id", text(permit, "FrogId"));
        JSONArray regions = new JSONArray();
        for (int i = 0; i < permit.getJSONArray("RegionIds").length(); i++)
        {
            JSONObject region = find(_data.getJSONArray("Regions"), "Id", permit.getJSONArray("RegionIds").getString(i));
            if (region != null) regions.put(new JSONObject().put("Name", region.getString("Name")).put("Locations", region.getJSONArray("Locations")));
        }
        return new JSONObject(permit.toString())
                .put("Frog", frog == null ? JSONObject.NULL : new JSONObject()
                        .put("Id", frog.getString("Id")).put("BayName", frog.getString("BayName")).put("Location", frog.getJSONObject("Location")))
                .put("PermitRegions", regions);
    }

    // endregion

    // region Vehicle notices (hot list)

    private JSONObject getVehicleNotices(JSONObject request) throws Exception
    {
        String plate = normalise(text(request, "LicensePlate"));
        List<JSONObject> notices = new ArrayList<>();
        for (JSONObject notice : list(_data.getJSONArray("VehicleNotices")))
        {
            if (normalise(notice.getString("LicensePlate")).contains(plate)) notices.add(notice);
        }
        notices.sort(Comparator.comparingLong((JSONObject notice) -> millis(notice.optString("AddedOn"))).reversed());
        return page(new JSONObject(), "VehicleNotices", notices, request, 25);
    }

    private JSONObject addVehicleNotice(JSONObject request) throws Exception
    {
        String plate = text(request, "LicensePlate");
        if (plate.isEmpty()) throw new Refusal(BadRequest, "A license plate is required.");
        _data.getJSONArray("VehicleNotices").put(new JSONObject()
                .put("Id", UUID.randomUUID().toString())
                .put("LicensePlate", plate.toUpperCase(Locale.ROOT))
                .put("ReasonForNotice", text(request, "ReasonForNotice"))
                .put("AddedOn", jsonDate(System.currentTimeMillis())));
        return new JSONObject();
    }

    private JSONObject editVehicleNotice(JSONObject request) throws Exception
    {
        String plate = text(request, "LicensePlate");
        if (plate.isEmpty()) throw new Refusal(BadRequest, "A license plate is required.");
        vehicleNotice(request).put("LicensePlate", plate.toUpperCase(Locale.ROOT)).put("ReasonForNotice", text(request, "ReasonForNotice"));
        return new JSONObject();
    }

    private JSONObject deleteVehicleNotice(JSONObject request) throws Exception
    {
        JSONObject notice = vehicleNotice(request);
        List<JSONObject> notices = list(_data.getJSONArray("VehicleNotices"));
        notices.remove(notice);
        _data.put("VehicleNotices", new JSONArray(notices));
        return new JSONObject();
    }

    private JSONObject vehicleNotice(JSONObject request) throws Exception
    {
        JSONObject notice = find(_data.getJSONArray("VehicleNotices"), "Id", text(request, "VehicleNoticeId"));
        if (notice == null) throw new Refusal(VehicleNoticeNotFound, "The hot list item does not exist.");
        return notice;
    }

    // endregion

    // region Maintenance

    private JSONObject addMaintenanceJob(JSONObject request, JSONObject account) throws Exception
    {
        JSONObject frog = frog(request);
        JSONObject streetName = find(_data.getJSONArray("StreetNames"), "Id", text(request, "LocationNameId"));
        if (streetName == null) throw new Refusal(MaintenanceStreetNameMissing, "A street name is required.");
        String comment = text(request, "Comment");
        if (comment.isEmpty()) throw new Refusal(MaintenanceDescriptionMissing, "A description of the issue is required.");
        String referenceCode = text(request, "ReferenceCode");
        if (referenceCode.isEmpty()) referenceCode = String.format(Locale.ROOT, "MJ%04d", ++_maintenanceJobCount);

        // Newest first: the app numbers the jobs from the list size down.
        JSONArray jobs = new JSONArray();
        jobs.put(new JSONObject()
                .put("Id", UUID.randomUUID().toString())
                .put("ReferenceCode", referenceCode)
                .put("ReplacementRequired", request.optBoolean("ReplacementRequired"))
                .put("BayNameReplacementRequired", request.optBoolean("BayNameReplacementRequired"))
                .put("CleaningRequired", request.optBoolean("CleaningRequired"))
                .put("IncorrectParkingTimeZone", request.optBoolean("IncorrectParkingTimeZone"))
                .put("Comments", new JSONArray().put(new JSONObject().put("MadeBy", account.getString("Name")).put("Comment", comment)))
                .put("LocationName", streetName.getString("Name"))
                .put("StageId", NewMaintenanceStageId));
        for (int i = 0; frog.optJSONArray("MaintenanceJobs") != null && i < frog.getJSONArray("MaintenanceJobs").length(); i++)
            jobs.put(frog.getJSONArray("MaintenanceJobs").get(i));
        frog.put("MaintenanceJobs", jobs);
        return new JSONObject();
    }

    // endregion

    // region JSON and date helpers

    private static JSONObject ok(JSONObject reply) throws JSONException
    {
        if (!reply.has("Success")) reply.put("Success", true).put("Errors", new JSONArray());
        return reply;
    }

    private static JSONObject failure(int code, String message) throws JSONException
    {
        return new JSONObject().put("Success", false)
                .put("Errors", new JSONArray().put(new JSONObject().put("Code", code).put("Message", message)));
    }

    /**
     * Puts one page of items under the key, with PagingInfo (Page, PageSize, HasPreviousPage,
     * HasNextPage) from the request's Page and PageSize.
     */
    private static JSONObject page(JSONObject reply, String key, List<JSONObject> items, JSONObject request, int defaultPageSize) throws JSONException
    {
        int page = Math.max(0, request.optInt("Page", 0));
        int pageSize = request.optInt("PageSize", defaultPageSize) > 0 ? request.optInt("PageSize", defaultPageSize) : defaultPageSize;
        JSONArray pageItems = new JSONArray();
        for (int i = page * pageSize; i < Math.min(items.size(), (page + 1) * pageSize); i++) pageItems.put(items.get(i));
        return reply.put(key, pageItems).put("PagingInfo", new JSONObject()
                .put("Page", page).put("PageSize", pageSize)
                .put("HasPreviousPage", page > 0).put("HasNextPage", (page + 1) * pageSize < items.size()));
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException
    {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) items.add(array.getJSONObject(i));
        return items;
    }

    /**
     * The first object whose key holds the value, ignoring case; null for an empty value.
     */
    private static JSONObject find(JSONArray array, String key, String value) throws JSONException
    {
        if (value == null || value.isEmpty()) return null;
        for (JSONObject item : list(array))
        {
            if (text(item, key).equalsIgnoreCase(value)) return item;
        }
        return null;
    }

    private static boolean contains(JSONArray array, Object value)
    {
        for (int i = 0; i < array.length(); i++)
        {
            if (String.valueOf(array.opt(i)).equalsIgnoreCase(String.valueOf(value))) return true;
        }
        return false;
    }

    /**
     * A string value, trimmed; empty when missing or JSON null.
     */
    private static String text(JSONObject object, String key)
    {
        return object.isNull(key) ? "" : object.optString(key).trim();
    }

    private static Object orNull(Object value)
    {
        return value == null || "".equals(value) ? JSONObject.NULL : value;
    }

    /**
     * Whether the value matches the search term in normalised form, where '*' stands for any run
     * of characters (the app's search hint: '*ABC' finds values that end in ABC).
     */
    private static boolean matches(String term, String value)
    {
        StringBuilder pattern = new StringBuilder();
        for (String part : term.split("\\*", -1))
            pattern.append(pattern.length() == 0 ? "" : ".*").append(Pattern.quote(normalise(part)));
        return normalise(value).matches(pattern.toString());
    }

    /**
     * Letters and digits only, in upper case: plates and reference codes compare in this form.
     */
    private static String normalise(String value)
    {
        return value.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
    }

    /**
     * The service's date text, /Date(ms)/; the JSON writer escapes the slashes as \/.
     */
    private static String jsonDate(long milliseconds)
    {
        return "/Date(" + milliseconds + ")/";
    }

    private static Object dateOrNull(long milliseconds)
    {
        return milliseconds == 0 ? JSONObject.NULL : jsonDate(milliseconds);
    }

    /**
     * Reads /Date(ms)/ (a trailing offset such as +1300 is ignored); 0 for no date.
     */
    private static long millis(String date)
    {
        Matcher matcher = Pattern.compile("/Date\\((-?\\d+)").matcher(date == null ? "" : date);
        return matcher.find() ? Long.parseLong(matcher.group(1)) : 0;
    }

    private static boolean sameDay(long first, long second)
    {
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(first);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Metres between two {Latitude, Longitude} objects (haversine).
     */
    private static double distance(JSONObject from, JSONObject to)
    {
        double lat1 = Math.toRadians(from.optDouble("Latitude")), lat2 = Math.toRadians(to.optDouble("Latitude"));
        double dLat = lat2 - lat1, dLng = Math.toRadians(to.optDouble("Longitude") - from.optDouble("Longitude"));
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * The data file writes times relative to the server's start as "now-90m", "now+2h" or
     * "now-3d"; these become /Date(ms)/ values.
     */
    private static void resolveRelativeDates(Object value, long now) throws JSONException
    {
        Pattern relative = Pattern.compile("now([+-]\\d+)([mhd])");
        if (value instanceof JSONObject)
        {
            JSONObject object = (JSONObject) value;
            List<String> keys = new ArrayList<>();
            object.keys().forEachRemaining(keys::add);
            for (String key : keys)
            {
                Object item = object.get(key);
                Matcher matcher = relative.matcher(item instanceof String ? (String) item : "");
                if (matcher.matches())
                    object.put(key, jsonDate(now + Long.parseLong(matcher.group(1)) * unit(matcher.group(2))));
                else
                    resolveRelativeDates(item, now);
            }
        }
        else if (value instanceof JSONArray)
        {
            for (int i = 0; i < ((JSONArray) value).length(); i++) resolveRelativeDates(((JSONArray) value).get(i), now);
        }
    }

    private static long unit(String unit)
    {
        return unit.equals("m") ? 60000L : unit.equals("h") ? 3600000L : 86400000L;
    }

    // endregion
}
