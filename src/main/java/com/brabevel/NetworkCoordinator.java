/*
 * Keeps outgoing network packages in a priority queue and sends them from one long-running worker
 * thread, starting a separate thread for each request so slow I/O never blocks the queue. The
 * worker sleeps between passes, briefly in the foreground or when work is queued and for a long
 * time in the background; new requests and a return to the foreground interrupt that sleep. When
 * the queue grows past the upper threshold, a one-off thread moves surplus packages into storage,
 * and the worker reloads them once the in-memory queue empties. Each in-flight request is counted
 * in activeRequestCount and tracked in activeRequests until onPackageResponse decides whether to
 * re-register, re-queue or deliver the result. start is called lazily by the first queued request,
 * and stop together with reset discards the queue and detaches in-flight callbacks.
 */
package com.brabevel;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.brabevel.core.api.APIResponse;
import com.brabevel.core.api.ApiTypes;
import com.brabevel.core.api.NetworkCoordinatorCallback;
import com.brabevel.core.api.NetworkPackage;
import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.configuration.NetworkConfiguration;
import com.brabevel.core.dependencyinjection.Dependency;
import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.management.ActivityStatusTracker;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.Storage;
import com.brabevel.core.management.UserManager;
import com.brabevel.core.management.UserSession;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.utils.PointrHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * PTRNetworkCoordinator is in charge of:
 * <ul>
 * <li>Prioritizing network packages and sending them in the order of their priority</li>
 * <li>Checking internet availability before sending packages and caching packages
 * that should persist when too many are queued</li>
 * <li>Performing requests asynchronously using {@link ApiRequest}</li>
 * </ul>
 */
@Singleton
public class NetworkCoordinator implements ActivityStatusTracker.Listener, Runnable {
    private static final String LOG_TAG = NetworkCoordinator.class.getSimpleName();
    /**
     * Cap on in-flight requests, checked before each dispatch; packages with HIGHEST_PRIORITY
     * ignore it, so the real count can exceed four.
     */
    private static int MAX_CONCURRENT_REQUESTS = 4;
    /**
     * Static and initially true, so the first foreground notification counts as a transition and
     * wakes the worker.
     */
    private static AtomicBoolean inBackground = new AtomicBoolean(true);
    @Dependency
    private CoreConfiguration coreConfiguration;
    @Dependency
    private Storage storage;
    @Dependency
    private Context context;
    /**
     * Sleep lengths used by run; start sets them to 900 and 0.5 seconds and then overrides both
     * from the network configuration when one exists.
     */
    private int backgroundSleepSeconds;
    private double foregroundSleepSeconds;
    /**
     * Once set through setStopped, queueRequest rejects every new package; stop does not touch
     * this flag.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);

    // Thread management & events
    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Lets queueRequest start the worker lazily; stop clears it so the next request starts a fresh
     * thread.
     */
    private boolean started;
    private Thread workerThread;
    /**
     * Set while an overflow thread is moving packages to storage, so at most one such thread runs
     * at a time.
     */
    private AtomicBoolean draining = new AtomicBoolean(false);
    /**
     * Running count of packages held in storage, compared against the cached data limit and
     * refreshed from storage after each load or flush.
     */
    private int cachedPackageCount;
    /**
     * In-flight request count: incremented just before a request thread starts and decremented in
     * onPackageResponse; reset replaces it with a new counter at zero.
     */
    AtomicInteger activeRequestCount;
    /**
     * Ordering comes from NetworkPackage's own comparison, so poll always returns the package that
     * sorts first. The queue also serves as the monitor for dispatch, and reset swaps in a new
     * instance.
     */
    PriorityBlockingQueue<NetworkPackage> pendingQueue = new PriorityBlockingQueue<>();
    /**
     * Guarded by its own monitor; reset walks it to clear callbacks on requests that are still
     * running.
     */
    final Set<NetworkPackage> activeRequests = new HashSet<>();


    /**
     * May be null, in which case no foreground or background events arrive and the worker wakes
     * only on a timeout or a new request.
     */
    private ActivityStatusTracker activityTracker;

    public NetworkCoordinator() {
        // Must run first because activeRequestCount has no initializer and pendingQueue must exist
        // before any request is queued.
        reset();
        activityTracker = ActivityStatusTracker.getInstance();
        if (activityTracker != null) {
            activityTracker.registerListener(this);
        } else
            Plog.e("Failed to set activity tracker on network coordinator and thus it won't be able to listen to app state changes, this may lead to needless battery consumption");
    }

    /**
     * PTRNetworkCoordinator Thread body
     */
    @Override
    public void run() {
        // The outer loop runs one pass per wake-up; stop clears running, so the loop ends after
        // the current pass and sleep.
        while (running.get()) {
            long timeToSleep;
            // The long sleep applies only in the background with nothing queued. Example: 900
            // seconds gives 900000 ms, while the default 0.5 in the foreground gives 500 ms.
            if (PointrHelper.isAppInBackground(context) && pendingQueue.isEmpty()) {
                timeToSleep = backgroundSleepSeconds * 1000;
            } else {
                timeToSleep = (long) (foregroundSleepSeconds * 1000L);
            }

            // Storage is consulted only when memory is empty, so persisted packages go behind
            // in-memory ones and are loaded at most lower-threshold at a time.
            if (pendingQueue.isEmpty() && storage.hasNetworkPackage()) {
                Collection<NetworkPackage> older = storage.nextNetworkPackages(coreConfiguration.getNetworkConfiguration().getLowerThreshold());
                // Re-read after loading so the count reflects the packages just taken out of
                // storage.
                cachedPackageCount = storage.cachedNetworkPackageCount();
                for (NetworkPackage pkg : older) {
                    pendingQueue.put(pkg);
                }
            }

            // Online, each dispatch continues this loop until the queue is empty or the cap is
            // hit; offline, one package is handled per pass before the trailing break.
            while (!pendingQueue.isEmpty()) {
                // over the upper threshold: move surplus packages to the DB on a separate thread
                if (pendingQueue.size() >= coreConfiguration.getNetworkConfiguration().getUpperThreshold()) {
                    // The check-and-set runs under the queue's monitor, but the spawned thread
                    // does its draining without holding it, so the worker keeps dispatching while
                    // the drain runs.
                    synchronized (pendingQueue) {
                        if (draining.compareAndSet(false, true)) {
                            NetworkCoordinator coordinator = this;
                            new Thread(() -> {
                                coordinator.draining.set(true);
                                // Receives the size minus upper threshold packages that sort
                                // first; these go straight back to be sent. Example: 130 queued
                                // with an upper threshold of 100 puts 30 here.
                                PriorityBlockingQueue<NetworkPackage> handleable = new PriorityBlockingQueue<>();
                                // Receives everything left. In the example, 100 packages; with a
                                // lower threshold of 40, 60 are polled out below and 40 are
                                // returned to the queue.
                                PriorityBlockingQueue<NetworkPackage> toStash = new PriorityBlockingQueue<>();
                                // pick out the top of the heap
                                coordinator.pendingQueue.drainTo(handleable, coordinator.pendingQueue.size() - coordinator.coreConfiguration.getNetworkConfiguration().getUpperThreshold());

                                // make toStash the rest of the heap
                                coordinator.pendingQueue.drainTo(toStash, coordinator.pendingQueue.size());

                                // stitch it back together so they get sent
                                handleable.drainTo(coordinator.pendingQueue);

                                // flush things to the DB until we're at the lower threshold
                                while (toStash.size() > coordinator.coreConfiguration.getNetworkConfiguration().getLowerThreshold()) {
                                    // if max size is reached no saving to DB
                                    if (coordinator.cachedPackageCount < coordinator.coreConfiguration.getNetworkConfiguration().getCachedDataLimit()) {
                                        // Each poll removes the package that sorts first in the
                                        // stash, whatever its persistence flag.
                                        NetworkPackage pkg = toStash.poll();
                                        // Polled packages that should not persist are dropped
                                        // here, not stored and not returned to the queue.
                                        if (pkg.shouldPersist()) {
                                            coordinator.storage.storePackage(pkg);
                                            // Incremented locally so the limit check sees each new
                                            // store before the count is re-read from storage.
                                            coordinator.cachedPackageCount++;
                                        }
                                    } else {
                                        // Past the limit, each remaining surplus package is polled
                                        // and dropped, so the stash still shrinks to the lower
                                        // threshold.
                                        Plog.i("doInBackground: DB limit reached. Ignoring package. DB size " + coordinator.cachedPackageCount);
                                        toStash.poll();
                                    }
                                }

                                // The count is re-read from storage so it matches what was
                                // actually stored.
                                coordinator.cachedPackageCount = coordinator.storage.cachedNetworkPackageCount();

                                // stitch the remaining bits back together
                                toStash.drainTo(coordinator.pendingQueue);
                                // Cleared only after the leftovers are back in the queue, so the
                                // next overflow check can start a new drain.
                                coordinator.draining.set(false);
                            }).start();

                        }
                    }

                }
                // Polling and the re-queue decisions share this monitor with the overflow check
                // above.
                synchronized (pendingQueue) {
                    // Can return null if the queue emptied between the loop test and this poll,
                    // for example during a drain.
                    NetworkPackage pkg = pendingQueue.poll();
                    if (pkg == null) {
                        Plog.w("Network package is null, will continue");
                        continue;
                    }

                    // Online branch: either dispatch now or put the package back because the cap
                    // is reached.
                    if (NetworkUtils.isNetworkAvailable()) {
                        Plog.v("Internet OK");

                        //Cap the max number of simultaneous requests
                        if (activeRequestCount.get() >= MAX_CONCURRENT_REQUESTS && pkg.getPriority() != ApiTypes.HttpPriority.HIGHEST_PRIORITY) {
                            //put the pkg back to queue and try again later
                            pendingQueue.put(pkg);
                            // Leaves the inner loop so the worker sleeps; finished requests lower
                            // the count before the next pass.
                            break;
                        }


                        // Counted before the thread starts, so the next iteration's cap check
                        // already includes this request.
                        activeRequestCount.getAndIncrement();
                        //track active requests
                        synchronized (activeRequests) {
                            // Tracked so reset can detach its callback if the coordinator is
                            // stopped while the request is running.
                            activeRequests.add(pkg);
                        }

                        //execute the network task based on the request's task type
                        final ApiRequest apiRequest = pkg.getApiRequest();
                        // Built from this coordinator and the package, the same pair
                        // onPackageResponse receives; the caller's own callback stays on the
                        // package.
                        final NetworkCoordinatorCallback callback = NetworkPackageCallback.create(this, pkg);
                        // Passed on for data and tile archive requests only; bitmap downloads do
                        // not report progress.
                        final NetworkCoordinatorCallback.Progress progressCallback =pkg.getProgressCallback();

                        // One thread per request; the loop moves straight on to the next package
                        // and does not wait for this one.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Declared outside the switch so every case can reuse them.
                                UserManager userManager;
                                UserSession userSession;
                                String deviceIdentifier;
                                String authenticationToken;
                                switch (apiRequest.taskType) {
                                    case DATA_TASK: {
                                        // A missing callback is only logged; the request is still
                                        // made and its response is discarded.
                                        if (callback == null)
                                            Plog.e("makeDataRequest: Internal error[PTRNetworkCoordinator] - callback is not assigned");

                                        //Make the request
                                        Map<String, String> headerMap = new HashMap<>();

                                        // With no user manager or no session, both headers are
                                        // sent with null values.
                                        userManager = Pointr.getPointr().getUserManager();
                                        userSession = userManager != null ? userManager.getCurrentUserSession() : null;
                                        authenticationToken = userSession == null ? null : userSession.getAuthenticationToken();
                                        deviceIdentifier = userSession == null ? null : userSession.getDeviceIdentifier();
                                        headerMap.put("authenticationToken", authenticationToken);
                                        headerMap.put("deviceIdentifier", deviceIdentifier);
                                        HttpResponse response = NetworkHelper.request(apiRequest.url, apiRequest.method, apiRequest.body, headerMap, progressCallback);

                                        APIResponse apiResponse = new APIResponse();
                                        // Null, negative or 5xx responses become a server error.
                                        // Example: 503 gives code 503 and a null response gives
                                        // -1, while 404 falls through to JSON parsing.
                                        if (response == null || response.code < 0 || response.code >= 500) {
                                            ErrorResponse error = new ErrorResponse();
                                            error.errorMessage = "An error occured at the server. Please try again later.";
                                            error.code = response == null ? -1 : response.code;
                                            apiResponse.setStatus(error);
                                        } else {
                                            try {
                                                // A non-String body or malformed JSON throws, and
                                                // the catch below reports the HTTP code with a
                                                // generic message.
                                                String jsonString = (String) response.body;
                                                // Gson returns null for a null or empty string, so
                                                // the getStatus call then throws and also lands in
                                                // the catch.
                                                APIResponse gsonParsedAPIResponse = new Gson().fromJson(jsonString, APIResponse.class);
                                                if (gsonParsedAPIResponse.getStatus() != null) {
                                                    apiResponse.setStatus(gsonParsedAPIResponse.getStatus());
                                                    // The parsed body is copied only when the server's
                                                    // own status counts as successful; otherwise the
                                                    // caller gets the status alone.
                                                    if (apiResponse.isSuccessful())
                                                        apiResponse.setBody(gsonParsedAPIResponse.getBody());
                                                } else {
                                                    // JSON that parses but has no status field is
                                                    // reported as an unexpected response with no code.
                                                    apiResponse.setBody(null);
                                                    ErrorResponse error = new ErrorResponse();
                                                    error.errorMessage = "Unexpected server response, please try again.";
                                                    apiResponse.setStatus(error);
                                                }
                                            } catch (Exception e) {
                                                ErrorResponse error = new ErrorResponse();
                                                error.errorMessage = "An error occurred. Please try again later.";
                                                error.code = response.code;
                                                apiResponse.setStatus(error);
                                            }
                                        }
                                        // Results reach the caller only through this callback;
                                        // nothing is returned to the worker.
                                        if (callback != null) {
                                            callback.onResponseReceived(apiResponse);
                                        }
                                        break;
                                    }

                                    case DOWNLOAD_TASK: {
                                        if (callback == null)
                                            Plog.e("downloadFile: Internal error[PTRNetworkCoordinator] - callback is not assigned");

                                        //Fetch the bitmap image
                                        Map<String, String> headerMap = new HashMap<>();

                                        userManager = Pointr.getPointr().getUserManager();
                                        userSession = userManager != null ? userManager.getCurrentUserSession() : null;
                                        authenticationToken = userSession == null ? null : userSession.getAuthenticationToken();
                                        deviceIdentifier = userSession == null ? null : userSession.getDeviceIdentifier();
                                        headerMap.put("authenticationToken", authenticationToken);
                                        headerMap.put("deviceIdentifier", deviceIdentifier);
                                        // Stays null on a malformed URL, which sends the response
                                        // into the error branch with code -1.
                                        HttpResponse response = null;
                                        try {
                                            URL url = new URL(apiRequest.url);
                                            response = NetworkHelper.fetchBitmap(url, headerMap);
                                        } catch (MalformedURLException e) {
                                            Plog.e("Exception while downloading file: " + e.getLocalizedMessage());
                                        }

                                        APIResponse apiResponse = new APIResponse();
                                        // Same classification as for data requests, but the body
                                        // is never parsed.
                                        if (response == null || response.code < 0 || response.code >= 500) {
                                            ErrorResponse error = new ErrorResponse();
                                            error.errorMessage = "An error occurred at the server. Please try again later.";
                                            error.code = response==null ? -1 : response.code;
                                            apiResponse.setStatus(error);
                                        } else {
                                            // The body is expected to hold a Bitmap produced by
                                            // fetchBitmap.
                                            Bitmap imageBitmap = (Bitmap) response.body;
                                            // The status carries only the HTTP code, and
                                            // isSuccessful judges that code to decide whether the
                                            // bitmap is attached.
                                            ErrorResponse error = new ErrorResponse();
                                            error.code = response.code;
                                            apiResponse.setStatus(error);
                                            if (apiResponse.isSuccessful()) {
                                                apiResponse.setBody(imageBitmap);
                                            }
                                        }

                                        if (callback != null) {
                                            callback.onResponseReceived(apiResponse);
                                        }
                                        break;
                                    }
                                    // Like a bitmap download, but also passes the request id and
                                    // progress callback, and hands the body on without casting.
                                    case TILE_ARCHIVE_TASK: {
                                        if (callback == null) {
                                            Plog.e("downloadTileArchive: Internal error[PTRNetworkCoordinator] - callback is not assigned");
                                        }

                                        //Fetch the tile archive
                                        Map<String, String> headerMap = new HashMap<>();

                                        userManager = Pointr.getPointr().getUserManager();
                                        userSession = userManager != null ? userManager.getCurrentUserSession() : null;
                                        authenticationToken = userSession == null ? null : userSession.getAuthenticationToken();
                                        deviceIdentifier = userSession == null ? null : userSession.getDeviceIdentifier();
                                        headerMap.put("authenticationToken", authenticationToken);
                                        headerMap.put("deviceIdentifier", deviceIdentifier);

                                        // Stays null on a malformed URL, giving code -1 below.
                                        HttpResponse response = null;
                                        try {
                                            URL url = new URL(apiRequest.url);
                                            response = NetworkHelper.downloadThumbnailZip(url, headerMap, apiRequest.requestId, progressCallback);
                                        } catch (MalformedURLException e) {
                                            Plog.w("Exception while downloading tile archive: " + e.getLocalizedMessage());
                                        }

                                        APIResponse apiResponse = new APIResponse();
                                        if (response == null || response.code < 0 || response.code >= 500) {
                                            ErrorResponse error = new ErrorResponse();
                                            error.errorMessage = "An error occurred at the server. Please try again later.";
                                            error.code = response == null ? -1 : response.code;
                                            apiResponse.setStatus(error);
                                        } else {
                                            ErrorResponse error = new ErrorResponse();
                                            error.code = response.code;
                                            apiResponse.setStatus(error);
                                            if (apiResponse.isSuccessful()) {
                                                apiResponse.setBody(response.body);
                                            }
                                        }

                                        if (callback != null) {
                                            callback.onResponseReceived(apiResponse);
                                        }
                                        break;
                                    }
                                    // Unrecognised task types answer the callback with a null
                                    // response.
                                    default: {
                                        Plog.e("makeRequest: Unknown task type.");
                                        if (callback != null)
                                            callback.onResponseReceived(null);
                                        break;
                                    }
                                }
                            }
                        }).start();
                        // Goes straight to the next queued package without sleeping while the
                        // network is up.
                        continue;

                    } else { // No available network
                        Plog.w("No internet connection");
                        // Persistent packages go back unchanged and consume no repeat count, so
                        // they wait for connectivity indefinitely.
                        if (pkg.shouldPersist()) {
                            pendingQueue.put(pkg);
                        } else {
                            // Each offline pass costs a non-persistent package one repeat.
                            // Example: a count of 3 drops to 2 and 1, re-queued each time, then 0
                            // reports the failure.
                            pkg.decrementRepeatCount();
                            if (pkg.getRepeatCount() > 0) {
                                pendingQueue.put(pkg);
                            } else {
                                // A package that runs out of repeats is dropped; its callback, if
                                // any, gets code -1.
                                if (pkg.getCallback() != null) {
                                    APIResponse failedResponse = new APIResponse();
                                    failedResponse.getStatus().errorMessage = "Package failed (Internet offline at the moment)";
                                    failedResponse.getStatus().code = -1;
                                    pkg.getCallback().onResponseReceived(failedResponse);
                                }
                            }
                        }
                    }
                }
                // Reached only after offline handling, so the worker sleeps after one package
                // instead of spinning through the queue.
                break;
            }
            try {
                // queueRequest and the foreground listener interrupt this sleep; the exception is
                // ignored and the loop re-evaluates at once.
                Thread.sleep(timeToSleep);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Handles the server response of a sent package: re-registers the device when unauthorised,
     * re-queues failed packages that should persist, otherwise hands the response to the package's callback
     */
    static void onPackageResponse(NetworkCoordinator coordinator, NetworkPackage pkg, APIResponse response) {
        // Removed first so that reset, running concurrently, no longer sees this package as in
        // flight.
        synchronized (coordinator.activeRequests) {
            coordinator.activeRequests.remove(pkg);
        }
        // A 401 takes precedence over persistence and callbacks; the package is not delivered
        // until device registration is handled.
        if (response.getStatus().code.intValue() == 401) {
            Plog.w("Request is unauthorised (401) - register device and try packet later");
            UserManager userManager = Pointr.getPointr().getUserManager();
            if (userManager != null) {
                // The package is handed to the registration callback, not re-queued here.
                userManager.registerDevice(PackageLogoutCallback.create(coordinator, pkg));
            } else {
                Plog.e("Request is unauthorised but cannot access User Manager - this could be a dead cycle");
                // Without a user manager the package goes straight back to the queue and may hit
                // 401 again on the next pass.
                coordinator.pendingQueue.put(pkg);
            }
        } else if (pkg.shouldPersist() && !response.isSuccessful()) {
            // Persistent failures are retried on a later pass and the caller hears nothing yet.
            coordinator.pendingQueue.put(pkg);
        } else if (pkg.getCallback() != null) {
            // Successes and non-persistent failures reach the caller; after reset the callback is
            // null and the result is dropped.
            pkg.getCallback().onResponseReceived(response);
        }
        // Runs on every branch, freeing a concurrency slot whatever the outcome.
        coordinator.activeRequestCount.getAndDecrement();
    }

    /**
     * Puts a package back into the queue to be sent again
     */
    static void requeuePackage(NetworkCoordinator coordinator, NetworkPackage pkg) {
        // No interrupt here, so the package waits for the worker's next pass.
        coordinator.pendingQueue.put(pkg);
    }

    /*Stopped*/
    public final void setStopped(boolean stopped) {
        this.stopped.set(stopped);
    }

    private synchronized void start() {
        // Defaults used when no configuration or network configuration is available.
        backgroundSleepSeconds = 900;
        foregroundSleepSeconds = 0.5;
        if (coreConfiguration != null) {
            NetworkConfiguration conf = coreConfiguration.getNetworkConfiguration();
            if (conf != null) {
                backgroundSleepSeconds = conf.getBackgroundSleepTimeInSeconds();
                foregroundSleepSeconds = conf.getForegroundOrPacketQueuedSleepTimeInSeconds();
            }
        }

        // A new thread is created only when none is alive, so repeated calls while it runs only
        // refresh the sleep lengths.
        if (workerThread == null || !workerThread.isAlive()) {
            running.set(true);
            workerThread = new Thread(this, "NetworkCoordinatorThread");
            workerThread.start();
            started = true;
        }
    }

    public final synchronized void stop() {
        // Has no effect unless a worker is alive; the thread is not interrupted, so it finishes
        // its current sleep before seeing running as false.
        if (workerThread != null && workerThread.isAlive()) {
            running.set(false);
            started = false;
            // Discards every queued package and detaches callbacks of in-flight requests.
            reset();
        }
    }

    /**
     * Add a packet to the network package queued to be sent which will be sent as soon as the network
     * coordinator thread picks it up if the current number of packets in the queue is under the threshold.
     *
     * @param request      to be enqueued to get sent
     * @param priority     of the network package used for prioritizing networks packages
     * @param shouldPersist when failed to transmit due to no internet connection and if true,
     *                      the package is persisted to be send later
     * @param callback     {@link NetworkCoordinatorCallback} to return the server response
     */
    public final synchronized void sendRequest(ApiRequest request, ApiTypes.HttpPriority priority, boolean shouldPersist, NetworkCoordinatorCallback callback) {
        // Synchronizes on the coordinator, so packages are queued one at a time and cannot race
        // with start or stop.
        queueRequest(request, priority, shouldPersist, callback);
    }

    //PRIVATE METHODS

    /**
     * Enqueue network request preserving the packet ordering with priority
     */
    private synchronized void queueRequest(ApiRequest request, ApiTypes.HttpPriority priority, boolean shouldPersist, NetworkCoordinatorCallback callback) {
        // Rejected requests here get no callback at all, unlike the URL and queue-size failures
        // below.
        if (stopped.get()) {
            Plog.i("Pointr was stopped, will not restart network coordinator.");
            return;
        }

        // A null or empty URL fails at once with code -1 and never reaches the queue.
        if (request.url == null || request.url.length() == 0) {
            Plog.e("Cannot make Network request - Request URL doesn't exist");
            APIResponse failedResponse = new APIResponse();
            failedResponse.getStatus().code = -1;
            failedResponse.getStatus().errorMessage = "Invalid request - URL does not exist.";
            if (callback != null) callback.onResponseReceived(failedResponse);
            return;
        }

        // Starts the worker on first use and again after stop has cleared the flag.
        if (!started) {
            Plog.v("Starting Network Coordinator upon request");
            start();
        }

        NetworkPackage newPackage = new NetworkPackage(request, priority, shouldPersist, callback, null);

        Plog.i("[NETWORK] Packet to " + request.url);
        // The cached data limit also caps the in-memory queue. Example: with a limit of 500 and
        // 500 packages queued, the new package is refused with code -1.
        if (pendingQueue.size() < coreConfiguration.getNetworkConfiguration().getCachedDataLimit()) {
            pendingQueue.put(newPackage);
            // Wakes the worker from its sleep so the package goes out without waiting for the
            // timeout.
            workerThread.interrupt();
        } else {
            Plog.i("sendRequestToQueue: Sending queue size reached ignoring data. Sending queue size " + pendingQueue.size());
            APIResponse failedResponse = new APIResponse();
            failedResponse.getStatus().code = -1;
            failedResponse.getStatus().errorMessage = "Sending queue size reached ignoring data.";
            if (callback != null) callback.onResponseReceived(failedResponse);
        }
    }

    /**
     * Resets the network coordinator to its initial state
     */
    private void reset() {
        // Clearing callbacks means results of requests still running are not delivered to their
        // callers.
        synchronized (activeRequests) {
            for (NetworkPackage pkg : activeRequests) {
                pkg.setCallback(null);
            }
        }
        // A fresh queue drops all pending packages; nothing is written to storage first.
        pendingQueue = new PriorityBlockingQueue<>();
        // Starts the in-flight count at zero for the new queue.
        activeRequestCount = new AtomicInteger(0);
    }


    /*Activity Status listener*/

    /**
     * Records that the application went to the background
     */
    @Override
    public void onApplicationInBackground() {
        // Only this flag changes; run chooses its sleep length from its own background check, not
        // from this flag.
        inBackground.set(true);
    }

    /**
     * Wakes up the {@link NetworkCoordinator} thread when application comes to foreground
     */
    @Override
    public void onApplicationInForeground() {
        // Only the background-to-foreground transition interrupts the worker, so repeated
        // foreground events do not wake it again.
        if (inBackground.compareAndSet(true, false)) {
            if (workerThread != null) {
                workerThread.interrupt();
            }
        }
    }

    /**
     * Nothing to do when the application gets stopped
     */
    @Override
    public void onApplicationStopped() {

    }

}
