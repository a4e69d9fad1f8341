/*
 * Installs a process-wide uncaught exception handler that turns each crash into a CrashLog, saves
 * it to SharedPreferences as a JSON list, and later uploads the saved logs by HTTP POST. setUp
 * starts two scheduled executors that reinstall the handler whenever another default handler has
 * replaced it, keeping the displaced handler so crashes can be forwarded to it.
 * registerCrashLoggerListeners subscribes to configuration updates, and onConfigurationUpdate
 * calls sendExistingLogs. That method reads storage, posts on a new thread, and clears storage
 * only when the parsed API status is successful. Storing a new log resets uploadedExistingLogs, so
 * the next configuration update uploads again.
 */
package com.brabevel.core.crashlogging;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brabevel.ApiRequest;
import com.brabevel.ErrorResponse;
import com.brabevel.HttpResponse;
import com.brabevel.core.api.APIResponse;
import com.brabevel.core.api.ApiTypes;
import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.crashlogging.model.CrashLog;
import com.brabevel.core.crashlogging.model.Logger;
import com.brabevel.core.dependencyinjection.Injector;
import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.management.ConfigurationManager;
import com.brabevel.core.management.ConfigurationManagerBase;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.UserSession;
import com.brabevel.core.nativecore.wrappers.CrashLogHelper;
import com.brabevel.core.nativecore.wrappers.Plog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the handler state, the storage access and the upload path; the instance fields are read
 * and written both from the timer threads and from whichever thread crashed.
 */
@Singleton
public final class CrashHandler implements ConfigurationManagerBase.Listener {
    private static final String NAME_PREF = "LocalData";
    private static final String DATA_CRASH_LOGS = "DataCrashLogs";
    /**
     * 0 is the value of Context.MODE_PRIVATE, so the preferences file is private to the app.
     */
    private static final int MODE_PREF = 0;
    /**
     * Stays as the response code when the request throws before a status is read, and then falls
     * into the server-error branch because it is below 0.
     */
    private static final int INVALID_RESPONSE_CODE = -1;
    /**
     * One-minute window: once more than 60,000 ms have passed since the last forwarded crash, the
     * crash count and the list of seen throwables start over.
     */
    private static final int PERIOD_FOR_RESETTING_PROCESSED_CRASHES_IN_MS=1000 * 60;
    /**
     * The check below is "count > 5" and only runs increments while the count is at most 5, so up
     * to six new throwables can be forwarded per window before the rest are dropped.
     */
    private static final int MAX_NUMBER_OF_CRASHES_ALLOWED_IN_PERIOD=5;
    /**
     * The 1200 tries multiplied by the 200 ms period give 240,000 ms, which is the delay before
     * the slow re-check timer takes over (four minutes).
     */
    private static final int NUMBER_OF_AGGRESIVE_INITIAL_TRIES_TO_KEEP_DEFAULT_EXCEPTION_HANDLER = 1200;
    private static final int PERIOD_FOR_KEEPING_DEFAULT_EXCEPTION_HANDLER_AGGRESSIVELY_IN_MS = 200;

    /**
     * Static, so the count is shared by every instance and survives instance replacement within
     * the process.
     */
    private static final AtomicInteger numberOfCrashesProcessedInTheLastPeriod=new AtomicInteger(0);

    /**
     * Receives the APIResponse built from the upload reply; it is invoked on the request thread,
     * not the caller's.
     */
    static interface Callback{
        public void onResponseReceived(APIResponse response);
    }

    /**
     * Static cache filled lazily by injectSharedPreferences once a Context can be found; null
     * until then, and each storage method then behaves as if nothing is stored.
     */
    private static SharedPreferences sharedPreferences;
    /**
     * True after a successful upload; it stops repeated uploads on later configuration updates
     * until storeCrashLogs sets it back to false.
     */
    private AtomicBoolean uploadedExistingLogs = new AtomicBoolean(false);
    /**
     * Starting at Long.MAX_VALUE makes "now - last" negative, so the one-minute reset cannot fire
     * before the first crash has been forwarded.
     */
    private long lastCrashProcessedTimestamp = Long.MAX_VALUE;
    /**
     * Throwables already seen in the current window, used to avoid forwarding the same failure
     * twice; access goes through listOfThrowablesLock.
     */
    private final List<Throwable> listOfLastThrowables =new ArrayList<>(MAX_NUMBER_OF_CRASHES_ALLOWED_IN_PERIOD);
    private final Object listOfThrowablesLock =new Object();
    /**
     * The handler that was the default before ours was installed; crashes are forwarded to it, and
     * it is replaced each time another handler displaces ours.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    private ScheduledExecutorService timerToKeepDefaultExceptionHandlerAggressively;
    private ScheduledExecutorService timerToKeepDefaultExceptionHandlerAfterInitialAggressivePeriod;
    /**
     * The lambda we installed, kept so setDefaultUncaughtExceptionHandlerIfNotSet can tell by
     * hashCode whether the current default is still ours.
     */
    private Thread.UncaughtExceptionHandler pointrCrashHandler;
    /**
     * Entry point that starts the reinstall timers; calling it again would create another pair of
     * executors.
     */
    public void setUp() {
        keepingDefaultUncaughtExceptionHandler();

    }

    /**
     * Does nothing if the configuration manager is not yet available, so uploads then wait for
     * another registration.
     */
    public void registerCrashLoggerListeners() {
        ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();
        if (configurationManager != null) {
            configurationManager.addListener(this);
        }
    }

    /**
     * Uploads every stored log in one request; an empty store sends nothing, and a failed upload
     * leaves the logs in place for the next attempt.
     */
    public void sendExistingLogs() {
        List<CrashLog> existingLogs = getExistingLogsFromStorage();
        if (!existingLogs.isEmpty()) {
            sendCrashLogs(existingLogs, apiResponse -> {
                if (apiResponse.isSuccessful()) {
                    clearCrashLogs();
                    uploadedExistingLogs.set(true);
                }
            });
        }
    }

    /**
     * Crashes are only persisted here; uploading happens later through sendExistingLogs.
     */
    private void handleCrash(CrashLog crashLog) {
        storeCrashLog(crashLog);
    }

    /**
     * Returns quietly when serialization yields "" or no base URL is configured; in both cases the
     * logs stay stored. The network call runs on a new thread so the caller is never blocked.
     */
    private void sendCrashLogs(List<CrashLog> crashLogs, final Callback callback) {
        String crashLogsToSend = crashLogsToJsonString(crashLogs);
        if (crashLogsToSend.equals("")) {
            Plog.v("There was an error getting the crash logs converted to json string.");
            return;
        }
        String URL = getBaseUrl();
        if (URL == null) {
            return;
        }
        URL += "/listener/logcrash";
        try {
            ApiRequest apiRequest = new ApiRequest(URL, crashLogsToSend, ApiTypes.HttpMethodType.HTTP_POST, ApiTypes.HttpTaskType.DATA_TASK);
            new Thread(() -> makeRequestToSendCrashLogsToServer(apiRequest, callback)).start();
        } catch (Exception e) {
            Plog.w("There was a problem creating the request, or the thread of the request. Due to " + e.getLocalizedMessage() + ". There are " + crashLogs.size() + " logs waiting to be sent to the server."  );
        }
    }

    /**
     * Builds the POST by hand with HttpURLConnection and turns the reply into an APIResponse. A
     * malformed URL returns before the callback is called.
     */
    private void makeRequestToSendCrashLogsToServer(ApiRequest apiRequest, final Callback callback) {
        if (callback == null) {
            Plog.e("Internal error - callback is not assigned");
        }
        int responseCode = INVALID_RESPONSE_CODE;

        Map<String, String> headers = new HashMap<>();
        UserSession userSession = Injector.objectForClass(UserSession.class);
        // Without a UserSession the token header is null and the device identifier is an empty
        // string.
        headers.put("authenticationToken", userSession == null ? null : userSession.getAuthenticationToken());
        headers.put("deviceIdentifier", userSession == null ? "" : userSession.getDeviceIdentifier());

        URL url = null;
        try {
            url = new URL(apiRequest.url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return;
        }
        HttpURLConnection urlConnection = null;

        try {
            urlConnection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String responseMessage = null;
        try {
            // setDoOutput(true) is what lets getOutputStream send the JSON body.
            urlConnection.setRequestMethod("POST"); urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            OutputStream urlOutputStream = urlConnection.getOutputStream();
            writeStream(urlOutputStream, apiRequest.body);
            // Reading the status code is what sends the request and waits for the reply.
            responseCode = urlConnection.getResponseCode();
            urlConnection.getResponseMessage();

            // 2xx replies are read from the input stream; any other status is read from the error
            // stream, so error bodies are still captured.
            if (responseCode >= 200 && responseCode < 300) {
                InputStream urlInputStream = urlConnection.getInputStream();
                responseMessage = readStream(urlInputStream);
            } else {
                InputStream urlInputStream = urlConnection.getErrorStream();
                responseMessage = readStream(urlInputStream);
            }

        } catch (Exception e) {
            Plog.w("Warning : " + e);
        } finally {
            urlConnection.disconnect();
        }


        HttpResponse httpResponse = new HttpResponse(responseCode, responseMessage);

        APIResponse apiResponse = new APIResponse();
        // Codes 0 to 499 are parsed as JSON; for example 503, or -1 when no reply was read, take
        // the else branch with a generic server error carrying that code.
        if (httpResponse.code >= 0 && httpResponse.code < 500) {
            try {
                // responseMessage is null when reading failed, so the instanceof check fails and
                // apiResponse keeps its default status.
                if (httpResponse.body instanceof String) {

                    String responseText = (String) httpResponse.body;

                    // A null parse result or malformed JSON throws here and is turned into the
                    // error status in the catch below, including the HTTP code.
                    APIResponse responseObject = new Gson().fromJson(responseText, APIResponse.class);
                    if (responseObject.getStatus() != null) {
                        apiResponse.setStatus(responseObject.getStatus());
                        // The body is copied only when the status reports success; otherwise only
                        // the status is passed on.
                        if (apiResponse.isSuccessful()) {
                            apiResponse.setBody(responseObject.getBody());
                        }
                    } else {
                        apiResponse.setBody(null);
                        ErrorResponse errorResponse = new ErrorResponse();
                        errorResponse.errorMessage = "Unexpected server response, please try again.";
                        apiResponse.setStatus(errorResponse);
                    }

                } else {
                    Plog.e("Received an invalid response content from server. Cannot process response if Crash log sending.");
                }
            } catch (Exception e) {
                ErrorResponse errorResponse = new ErrorResponse();
                errorResponse.errorMessage = "An error occured. Please try again later.";
                errorResponse.code = httpResponse.code;
                apiResponse.setStatus(errorResponse);
            }
        } else {
            ErrorResponse errorResponse = new ErrorResponse();
            errorResponse.errorMessage = "An error occured at the server. Please try again later.";
            errorResponse.code = httpResponse.code;
            apiResponse.setStatus(errorResponse);
        }

        if (callback != null) {
            callback.onResponseReceived(apiResponse);
        }
    }

    /**
     * Writes the body as UTF-8 and closes the stream, which finishes the request body before the
     * status is read.
     */
    private static void writeStream(OutputStream output, String data) throws IOException
    {
        DataOutputStream writer = new DataOutputStream(output);
        writer.write(data.getBytes("UTF-8"));
        writer.flush();
        writer.close();
    }

    /**
     * readLine drops line breaks, so a multi-line reply comes back joined into one string without
     * separators.
     */
    private static String readStream(InputStream input) throws IOException
    {
        StringBuffer b = new StringBuffer();
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        String str;
        while ((str = reader.readLine()) != null)
        {
            b.append(str);
        }
        reader.close();
        return b.toString();
    }

    /**
     * Always returns a list callers can add to: a new empty list when nothing is stored, no
     * preferences exist, or the JSON cannot be parsed.
     */
    private  List<CrashLog> getExistingLogsFromStorage() {
        injectSharedPreferences();
        String existingLogsJson = sharedPreferences != null ? sharedPreferences.getString(DATA_CRASH_LOGS, null) : null;
        if (existingLogsJson == null) {
            return new ArrayList<>(0);
        }
        List<CrashLog> crashLogs = crashLogsJsonToList(existingLogsJson);
        return crashLogs == null ? new ArrayList<CrashLog>(0) : crashLogs;
    }

    /**
     * Uses commit rather than apply, so the write is finished before the crash handler may call
     * System.exit. It resets the upload flag even when the write fails.
     */
    private boolean storeCrashLogs(List<CrashLog> crashLogs) {
        injectSharedPreferences();
        boolean storedSuccessfully = sharedPreferences != null && sharedPreferences.edit().putString(DATA_CRASH_LOGS, crashLogsToJsonString(crashLogs)).commit();
        uploadedExistingLogs.set(false);
        return storedSuccessfully;
    }

    /**
     * Read-modify-write of the whole stored list, so each new crash rewrites all earlier logs
     * together with the new one.
     */
    private void storeCrashLog(CrashLog crashLog) {
        List<CrashLog> currentLogs = getExistingLogsFromStorage();
        currentLogs.add(crashLog);
        if (!storeCrashLogs(currentLogs)) {
            Plog.w("Could not save crash log to storage, will not be able to send it to Pointr Cloud.");
        }
    }

    /**
     * Removes the whole key; apply writes it asynchronously.
     */
    private void clearCrashLogs() {
        injectSharedPreferences();
        if (sharedPreferences != null) {
            sharedPreferences.edit().remove(DATA_CRASH_LOGS).apply();
        }
    }

    @Override
    public void onConfigurationUpdate() {
        Plog.v("CrashHandler - onConfigurationManagerConfigurationUpdated");
        // Once the stored logs have been uploaded, later configuration updates do nothing until a
        // new crash is stored.
        if (uploadedExistingLogs.get()) {
            return;
        }
        if (Pointr.getPointr().getConfigurationManager() == null) {
            Plog.w("Cannot upload crashlogs, do not have BaseConfiguration yet");
            return;
        }
        sendExistingLogs();
    }


    /**
     * The warning is logged only when getBaseUrl throws a NullPointerException and the stored logs
     * have not yet been uploaded.
     */
    @Override
    public void onConfigurationUpdateFail() {
        Plog.v("Failed to retrieve configuration");
        try {
            getBaseUrl();
        } catch (NullPointerException npe) {
            if (!uploadedExistingLogs.get()) {
                Plog.w("Configuration failed to update. There are " + getExistingLogsFromStorage().size() + " crash logs saved. SDK needs valid configuration to upload crash logs to Pointr Cloud ");
            }
        }
    }

    /**
     * Returns null when there is no configuration manager, no current configuration, or no SDK
     * configuration.
     */
    private String getBaseUrl() {
        ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();
        String result = null;
        if (configurationManager != null) {
            CoreConfiguration currentConfiguration = configurationManager.getCurrentConfiguration();
            if(currentConfiguration == null || currentConfiguration.getSdkConfiguration() == null) {
                return null;
            }
            return currentConfiguration.getSdkConfiguration().getBaseUrl();
        }
        return result;
    }

    /**
     * Returns "" on a serialization error, which sendCrashLogs treats as "nothing to send".
     */
    private String crashLogsToJsonString(List<CrashLog> crashLogs) {
        String dataToSend = "";
        try {
            Type listCrashLogsType = new TypeToken<List<CrashLog>>() {
            }.getType();
            dataToSend = new Gson().toJson(crashLogs, listCrashLogsType);
        } catch (Exception e) {
            Plog.v("There was a problem conveting crashlogs to json string due to " + e.getLocalizedMessage() + ". There is " + crashLogs.size()+ " number of crash logs kept locally. ");
        }
        return dataToSend;
    }

    /**
     * Returns null on a parse error; getExistingLogsFromStorage replaces that with an empty list.
     */
    private List<CrashLog> crashLogsJsonToList(String crashLogsJson) {
        List<CrashLog> crashLogList = null;
        try {
            Type listCrashLogsType = new TypeToken<List<CrashLog>>() {
            }.getType();
            crashLogList = new Gson().fromJson(crashLogsJson, listCrashLogsType);
        } catch (Exception e) {
            Plog.v("There was a problem converting json object to List");
        }
        return crashLogList;
    }

    /**
     * Only the first successful lookup is kept; later calls reuse the static instance.
     */
    private void injectSharedPreferences() {
        Context context = getContext();
        if (sharedPreferences == null && context != null) {
            sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        }
    }

    /**
     * Splits the native logger text on CRLF and wraps all lines in a single Logger keyed by the
     * timestamp string, e.g. "a\r\nb" at 1000 becomes one Logger("1000", ["a", "b"]).
     */
    private Logger[] prepareLoggerLogs(String loggerLogs, Long timestamp) {
        String[] loggerLogArray = loggerLogs.split("\r\n");
        return new Logger[]{new Logger(String.valueOf(timestamp), loggerLogArray)};
    }

    private Context getContext() {
        return Injector.findObjectForClass(Context.class);
    }

    /**
     * The fast executor checks every 200 ms from the start. The slow one first runs after 240,000
     * ms, shuts the fast one down, and then checks every 15,000 ms for the rest of the process.
     */
    private void keepingDefaultUncaughtExceptionHandler(){
        timerToKeepDefaultExceptionHandlerAggressively=Executors.newSingleThreadScheduledExecutor();
        timerToKeepDefaultExceptionHandlerAfterInitialAggressivePeriod=Executors.newSingleThreadScheduledExecutor();

        scheduleAggressiveReinstall();

        // After the aggressive period, stop the fast timer and keep re-checking at a slower rate
        timerToKeepDefaultExceptionHandlerAfterInitialAggressivePeriod.scheduleAtFixedRate(()-> {
           if(!timerToKeepDefaultExceptionHandlerAggressively.isShutdown()){
               timerToKeepDefaultExceptionHandlerAggressively.shutdown();
           }
            setDefaultUncaughtExceptionHandlerIfNotSet();
        },
                NUMBER_OF_AGGRESIVE_INITIAL_TRIES_TO_KEEP_DEFAULT_EXCEPTION_HANDLER*PERIOD_FOR_KEEPING_DEFAULT_EXCEPTION_HANDLER_AGGRESSIVELY_IN_MS
                        ,15000,
                TimeUnit.MILLISECONDS
        );
    }

    private void scheduleAggressiveReinstall(){
        timerToKeepDefaultExceptionHandlerAggressively.scheduleAtFixedRate(()-> {
            setDefaultUncaughtExceptionHandlerIfNotSet();
        },0,
                PERIOD_FOR_KEEPING_DEFAULT_EXCEPTION_HANDLER_AGGRESSIVELY_IN_MS,
                TimeUnit.MILLISECONDS
        );
    }

    /**
     * Called from both timers. If the default is still ours it returns at once; otherwise a
     * foreign default is kept as the next handler and ours is installed on top. When there is no
     * default, the previously kept next handler is left unchanged.
     */
    void setDefaultUncaughtExceptionHandlerIfNotSet(){
        Plog.v("+ setDefaultUncaughtExceptionHandlerIfNotSet");
        Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler=Thread.getDefaultUncaughtExceptionHandler();
        if(defaultUncaughtExceptionHandler==null){
            Plog.v("No default exc handler");
        }else{
            if(pointrCrashHandler!=null && defaultUncaughtExceptionHandler.hashCode() ==pointrCrashHandler.hashCode()){
                Plog.v("We are the exc handler - nothing else to do");
                return;
            }else{
                Plog.v("3rd party exc handler detected - keep reference");
            }
            defaultExceptionHandler=defaultUncaughtExceptionHandler;
        }
        Plog.v("Now setting Pointr exc handler");

        // Records the crash, then either hands it to the previously installed handler or exits the process
        Thread.setDefaultUncaughtExceptionHandler(pointrCrashHandler=(thread, throwable) -> {
            try {
                // Snapshot taken at crash time, so a concurrent reinstall cannot change which
                // handler this crash is forwarded to.
                Thread.UncaughtExceptionHandler latestNextExceptionHandler=defaultExceptionHandler;
                StackTraceElement[] stackTrace = throwable.getStackTrace();
                Long exceptionTimestamp = System.currentTimeMillis();

                String stackTraceName = throwable.getClass().getCanonicalName();
                String message = throwable.getLocalizedMessage();
                List<String> stackTraceElementsStrings = new ArrayList<>(stackTrace.length);
                String manufacturer = Build.MANUFACTURER;
                String deviceModel = Build.MODEL;
                String platformOs = "Android";
                String platformOsVersion = Build.VERSION.RELEASE;
                Logger[] loggers = prepareLoggerLogs(CrashLogHelper.getCrashLoggerLogs(), exceptionTimestamp);

                for (StackTraceElement stackTraceElement : stackTrace) {
                    String stringItem = stackTraceElement.toString();
                    stackTraceElementsStrings.add(stringItem);
                }
                // Battery level is read only on API 21 and later with a Context available;
                // otherwise the log carries null.
                Integer batteryLevel = null;
                Context context = getContext();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && context != null) {
                    BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
                    batteryLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                }

                CrashLog crashLog = new CrashLog(
                        exceptionTimestamp,
                        stackTraceName,
                        message,
                        stackTraceElementsStrings,
                        manufacturer,
                        deviceModel,
                        platformOs,
                        platformOsVersion,
                        batteryLevel, loggers

                );

                // keepExceptionException decides whether the crash is stored, and
                // passToNextExceptionHandler decides forward versus exit.
                boolean passToNextExceptionHandler=false;
                boolean keepExceptionException=false;
                long nowTimestamp = System.currentTimeMillis();
                // restoring max number of crash processings or not, per period time:
                if (nowTimestamp - lastCrashProcessedTimestamp > PERIOD_FOR_RESETTING_PROCESSED_CRASHES_IN_MS) {
                    numberOfCrashesProcessedInTheLastPeriod.set(0);
                    synchronized (listOfThrowablesLock){
                        listOfLastThrowables.clear();
                    }
                }

                // Past the per-window limit the crash is neither stored nor forwarded, and the
                // process exits below.
                if(numberOfCrashesProcessedInTheLastPeriod.get() > MAX_NUMBER_OF_CRASHES_ALLOWED_IN_PERIOD){
                    keepExceptionException=false;

                }else{ //we have not overflown max number of crashes processed in period
                    if(latestNextExceptionHandler!=null){
                        ArrayList<Throwable> copyOfCurrentListOfExceptions;
                        synchronized (listOfThrowablesLock){
                            if(listOfLastThrowables!=null){
                                copyOfCurrentListOfExceptions= new ArrayList<>(listOfLastThrowables);
                            }else{
                                copyOfCurrentListOfExceptions=new ArrayList<>();
                            }
                        }
                        // The comparison uses a copy taken under the lock, so the slow checks run
                        // without holding it.
                        final boolean throwablesNotSame=areThrowablesDifferent(throwable,copyOfCurrentListOfExceptions);

                        if(throwablesNotSame){ //we have not handled this exception before
                            numberOfCrashesProcessedInTheLastPeriod.incrementAndGet();
                            lastCrashProcessedTimestamp = nowTimestamp;
                            keepExceptionException=true;
                            passToNextExceptionHandler=true;
                            Plog.v("New exception - pass to other handler");
                        }else{
                            Plog.v("Exception was passed to other handler already");
                        }
                        // The throwable is recorded even when it matched an earlier one, so the
                        // list grows with every forwarded-path crash in the window.
                        synchronized (listOfThrowablesLock){
                            listOfLastThrowables.add(throwable);
                        }

                    }else{
                        // With no handler to forward to, the crash is stored and the process exits
                        // with status 1.
                        Plog.v("There is no other crash handler");
                        keepExceptionException=true;
                    }
                }

                if (keepExceptionException) {
                    Plog.e("Exception trace start ***********************");
                    throwable.printStackTrace();
                    Plog.e("Exception trace end   ***********************");
                    handleCrash(crashLog);
                }
                if(passToNextExceptionHandler){
                    // The next handler decides what happens to the process; if it hands the crash
                    // back to us, the duplicate check stops a second store and forward.
                    latestNextExceptionHandler.uncaughtException(thread, throwable);
                } else {
                    Plog.v("The inevitable end has come, we're dying..");
                    System.exit(1);
                }
            } catch (Exception e) {
                Plog.e("There was an exception inside crash handler. Will not be able to process caught crash.Exiting...");
                e.printStackTrace();
                System.exit(1);
            }
        });
    }
    /**
     * Treats the throwable as already handled if, against any earlier one, the hash codes match,
     * the current stack trace contains every frame of the earlier trace, or the current message
     * contains the earlier message.
     */
    private boolean areThrowablesDifferent(Throwable throwable,List<Throwable> copyOfCurrentListOfExceptions){
        boolean different=true;
        for (Throwable other : copyOfCurrentListOfExceptions) {
            if(throwable.hashCode()==other.hashCode()){
                different=false;
                break;
            }

            StackTraceElement[] stackTrace0 = throwable.getStackTrace();
            StackTraceElement[] stackTrace1 = other.getStackTrace();


            if(stackTrace0!=null &&stackTrace1!=null){
                List<StackTraceElement> other1 = Arrays.asList(stackTrace1);
                List<StackTraceElement> orig = Arrays.asList(stackTrace0);

                // containsAll ignores order and count, and an earlier empty trace is contained in
                // any trace, so such an entry marks every later throwable as the same.
                if(orig.containsAll(other1)){
                    different=false;
                    break;
                }
            }

            // Throwables whose message contains the earlier one's message count as the same
            if(throwable.getMessage()!=null && other.getMessage()!=null && throwable.getMessage().contains(other.getMessage())){
                different=false;
                break;
            }
        }

        return different;
    }
}
