// Stand-in for the maker's native location-sharing manager (LocationSharingManagerHelper's natives).
//
// The sharing server can't be had, so this is a small local manager: it keeps the sharing sessions,
// the subscriptions, the external user id and the own device's positions, and answers the requests
// through their callbacks (on the caller's thread) from what it holds:
//  - createCppLocationSharingManager0(positionManagerHandle, baseUrl, deviceId, authToken, dbPath)
//    gives a handle (never 0); the position engine handle is where the own position comes from;
//  - while started, every positionUploadIntervalInSeconds (when online sharing is on) the own
//    device's latest fix is recorded; every onlineLocationPollFrequencyInSeconds (when seeing others
//    is on) the listeners get onLocationSharingOnlineLocationsUpdated with the online locations;
//  - getLocations0: the latest location of each device held (own device included), no older than
//    maxAgeOnlineLocationsInSeconds nor than timespan seconds (timespan <= 0: no limit of its own);
//  - startSharingSession0: a new session (id "session-<n>") answered by
//    SessionSharingCallback.onSessionStarted(id, content), content = JSON of the session; without a
//    created manager onSessionFailed;
//  - getAssets0: the subscribed targets as IdentifierPair(target id, subscriber id);
//    getAssetLocations0: the recorded locations of the own device when asked for its external id or
//    device id (all of them within timespan with fullPath, else the latest);
//  - getSubscribers0: one LocationSharingSubscriberData per live session (token = session id,
//    recipients as IdentifierPairs, expiry in epoch ms);
//  - onPushManagerNotification0(type, payload): a payload {"sessionId", "content", "direction"} is
//    handed to the listeners' onLocationSharingSharingRequestReceived.
// Calls with handle 0 (no manager created) do nothing, and requests with a callback answer empty.
#include <jni.h>

#include <atomic>
#include <chrono>
#include <condition_variable>
#include <deque>
#include <map>
#include <memory>
#include <mutex>
#include <nlohmann/json.hpp>
#include <string>
#include <thread>
#include <vector>

extern "C" bool position_stub_current_fix(jlong handle, float* x, float* y, int* level, int* venue, int* facility,
                                          double* lat, double* lon, int* orientation, long long* timestamp);

namespace sharing_stub {

using nlohmann::json;

struct Located {
    std::string device, user;
    long long time;  // epoch ms
    float x, y;
    int rotation, floor;
};

struct Session {
    std::string id, name;
    long long expiry;  // epoch ms
    int direction, notification;
    std::vector<std::string> recipients;
};

struct Subscription {
    std::string subscriber;
    int peerType;
};

struct Manager {
    std::mutex mutex;
    std::condition_variable wake;
    std::thread timer;
    bool running = false, inBackground = false;
    jlong positionHandle = 0;
    std::string baseUrl, device, token, dbPath, externalId;
    bool seeOthers = false, online = false;
    double pollSeconds = 0, uploadSeconds = 0, maxAgeOnline = 3600, maxAgeAsset = 3600;
    std::map<std::string, Session> sessions;
    std::map<std::string, Subscription> subscriptions;  // by target id
    std::deque<Located> own;                            // recorded own positions, oldest first
    std::map<jlong, jobject> listeners;                 // global refs
    jlong nextListener = 1;
    int nextSession = 1;
};

JavaVM* g_vm = nullptr;
jclass g_onlineClass = nullptr, g_pairClass = nullptr, g_subscriberClass = nullptr, g_listClass = nullptr,
       g_directionClass = nullptr;
std::mutex g_managers_mutex;
std::map<jlong, std::shared_ptr<Manager>> g_managers;
std::atomic<jlong> g_nextHandle{1};

long long nowMillis() {
    using namespace std::chrono;
    return duration_cast<milliseconds>(system_clock::now().time_since_epoch()).count();
}

std::shared_ptr<Manager> find(jlong handle) {
    std::lock_guard<std::mutex> lock(g_managers_mutex);
    auto it = g_managers.find(handle);
    return it == g_managers.end() ? nullptr : it->second;
}

std::string str(JNIEnv* env, jstring value) {
    if (value == nullptr) return "";
    const char* chars = env->GetStringUTFChars(value, nullptr);
    std::string result = chars != nullptr ? chars : "";
    if (chars != nullptr) env->ReleaseStringUTFChars(value, chars);
    return result;
}

void clearException(JNIEnv* env) {
    if (env->ExceptionCheck()) {
        env->ExceptionDescribe();
        env->ExceptionClear();
    }
}

jclass globalClass(JNIEnv* env, const char* name) {
    jclass cls = env->FindClass(name);
    if (cls == nullptr) {
        clearException(env);
        return nullptr;
    }
    jclass global = (jclass) env->NewGlobalRef(cls);
    env->DeleteLocalRef(cls);
    return global;
}

int enumValue(JNIEnv* env, jobject value) {
    if (value == nullptr) return 0;
    jclass cls = env->GetObjectClass(value);
    jmethodID id = env->GetMethodID(cls, "getValue", "()I");
    env->DeleteLocalRef(cls);
    if (id == nullptr) {
        clearException(env);
        return 0;
    }
    int result = env->CallIntMethod(value, id);
    clearException(env);
    return result;
}

// The own device's current fix as a location, when the position engine has one.
bool ownFix(Manager& m, Located& out) {
    float x, y;
    int level, venue, facility, orientation;
    double lat, lon;
    long long timestamp;
    if (!position_stub_current_fix(m.positionHandle, &x, &y, &level, &venue, &facility, &lat, &lon, &orientation, &timestamp)) {
        return false;
    }
    out = {m.device, m.externalId, timestamp > 0 ? timestamp : nowMillis(), x, y, orientation, level};
    return true;
}

void record(Manager& m) {
    Located l;
    if (!ownFix(m, l)) return;
    if (!m.own.empty() && m.own.back().time == l.time) return;
    m.own.push_back(l);
    while (m.own.size() > 1000) m.own.pop_front();
}

// Latest location per device no older than the limits.
std::vector<Located> onlineLocations(Manager& m, double timespanSeconds) {
    std::vector<Located> result;
    Located latest;
    bool have = ownFix(m, latest);
    if (!have && !m.own.empty()) {
        latest = m.own.back();
        have = true;
    }
    if (!have) return result;
    const long long age = nowMillis() - latest.time;
    if (age > m.maxAgeOnline * 1000) return result;
    if (timespanSeconds > 0 && age > timespanSeconds * 1000) return result;
    result.push_back(latest);
    return result;
}

jobject toJavaList(JNIEnv* env, const std::vector<Located>& locations) {
    jmethodID listInit = env->GetMethodID(g_listClass, "<init>", "()V");
    jmethodID add = env->GetMethodID(g_listClass, "add", "(Ljava/lang/Object;)Z");
    jmethodID init = env->GetMethodID(g_onlineClass, "<init>", "(Ljava/lang/String;Ljava/lang/String;JFFII)V");
    jobject list = env->NewObject(g_listClass, listInit);
    for (const Located& l : locations) {
        jstring device = env->NewStringUTF(l.device.c_str());
        jstring user = env->NewStringUTF(l.user.c_str());
        jobject item = env->NewObject(g_onlineClass, init, device, user, (jlong) l.time, (jfloat) l.x, (jfloat) l.y,
                                      (jint) l.rotation, (jint) l.floor);
        env->CallBooleanMethod(list, add, item);
        env->DeleteLocalRef(item);
        env->DeleteLocalRef(device);
        env->DeleteLocalRef(user);
    }
    clearException(env);
    return list;
}

jobject newPair(JNIEnv* env, const std::string& external, const std::string& internal) {
    jmethodID init = env->GetMethodID(g_pairClass, "<init>", "(Ljava/lang/String;Ljava/lang/String;)V");
    jstring a = env->NewStringUTF(external.c_str());
    jstring b = env->NewStringUTF(internal.c_str());
    jobject pair = env->NewObject(g_pairClass, init, a, b);
    env->DeleteLocalRef(a);
    env->DeleteLocalRef(b);
    return pair;
}

void callWithList(JNIEnv* env, jobject callback, const char* method, jobject list) {
    if (callback == nullptr) return;
    jclass cls = env->GetObjectClass(callback);
    jmethodID id = env->GetMethodID(cls, method, "(Ljava/util/List;)V");
    env->DeleteLocalRef(cls);
    if (id == nullptr) {
        clearException(env);
        return;
    }
    env->CallVoidMethod(callback, id, list);
    clearException(env);
}

void notifyOnline(JNIEnv* env, const std::vector<jobject>& listeners, const std::vector<Located>& locations) {
    if (listeners.empty()) return;
    jobject list = toJavaList(env, locations);
    for (jobject listener : listeners) {
        callWithList(env, listener, "onLocationSharingOnlineLocationsUpdated", list);
    }
    env->DeleteLocalRef(list);
}

void run(std::shared_ptr<Manager> m) {
    JNIEnv* env = nullptr;
    bool attached = false;
    if (g_vm->GetEnv(reinterpret_cast<void**>(&env), JNI_VERSION_1_6) != JNI_OK) {
        if (g_vm->AttachCurrentThreadAsDaemon(reinterpret_cast<void**>(&env), nullptr) != JNI_OK) return;
        attached = true;
    }
    std::unique_lock<std::mutex> lock(m->mutex);
    double sinceUpload = 0, sincePoll = 0;
    while (m->running) {
        m->wake.wait_for(lock, std::chrono::milliseconds(250));
        if (!m->running) break;
        sinceUpload += 0.25;
        sincePoll += 0.25;
        if (m->online && m->uploadSeconds > 0 && sinceUpload >= m->uploadSeconds) {
            sinceUpload = 0;
            record(*m);
        }
        if (m->seeOthers && !m->inBackground && m->pollSeconds > 0 && sincePoll >= m->pollSeconds) {
            sincePoll = 0;
            std::vector<Located> locations = onlineLocations(*m, 0);
            std::vector<jobject> listeners;
            for (auto& kv : m->listeners) listeners.push_back(env->NewLocalRef(kv.second));
            lock.unlock();
            notifyOnline(env, listeners, locations);
            for (jobject l : listeners) env->DeleteLocalRef(l);
            lock.lock();
        }
    }
    lock.unlock();
    if (attached) g_vm->DetachCurrentThread();
}

void stopTimer(const std::shared_ptr<Manager>& m) {
    std::thread t;
    {
        std::lock_guard<std::mutex> lock(m->mutex);
        m->running = false;
        m->wake.notify_all();
        t.swap(m->timer);
    }
    if (t.joinable()) {
        if (t.get_id() == std::this_thread::get_id()) t.detach();
        else t.join();
    }
}

}  // namespace sharing_stub

using namespace sharing_stub;

#define HELPER(name) Java_com_brabevel_core_nativecore_wrappers_LocationSharingManagerHelper_##name

extern "C" {

JNIEXPORT jlong JNICALL HELPER(createCppLocationSharingManager0)(JNIEnv* env, jclass, jlong positionHandle, jstring baseUrl,
                                                                   jstring deviceId, jstring token, jstring dbPath) {
    if (g_vm == nullptr) env->GetJavaVM(&g_vm);
    if (g_listClass == nullptr) {
        g_listClass = globalClass(env, "java/util/ArrayList");
        g_onlineClass = globalClass(env, "com/brabevel/core/locationsharing/models/OnlineLocationData");
        g_pairClass = globalClass(env, "com/brabevel/core/locationsharing/models/IdentifierPair");
        g_subscriberClass = globalClass(env, "com/brabevel/core/locationsharing/models/LocationSharingSubscriberData");
        g_directionClass = globalClass(env, "com/brabevel/core/locationsharing/models/LocationSharingDirection");
    }
    auto m = std::make_shared<Manager>();
    m->positionHandle = positionHandle;
    m->baseUrl = str(env, baseUrl);
    m->device = str(env, deviceId);
    m->token = str(env, token);
    m->dbPath = str(env, dbPath);
    jlong handle = g_nextHandle++;
    std::lock_guard<std::mutex> lock(g_managers_mutex);
    g_managers[handle] = m;
    return handle;
}

JNIEXPORT void JNICALL HELPER(startCppLocationSharingManager0)(JNIEnv*, jclass, jlong handle) {
    std::shared_ptr<Manager> m = find(handle);
    if (!m) return;
    std::lock_guard<std::mutex> lock(m->mutex);
    if (m->running) return;
    m->running = true;
    m->timer = std::thread(run, m);
}

JNIEXPORT void JNICALL HELPER(stopCppLocationSharingManager0)(JNIEnv*, jclass, jlong handle) {
    std::shared_ptr<Manager> m = find(handle);
    if (m) stopTimer(m);
}

JNIEXPORT void JNICALL HELPER(handleAppWillEnterBackground0)(JNIEnv*, jclass, jlong handle) {
    std::shared_ptr<Manager> m = find(handle);
    if (!m) return;
    std::lock_guard<std::mutex> lock(m->mutex);
    m->inBackground = true;
}

JNIEXPORT void JNICALL HELPER(handleAppWillEnterForeground0)(JNIEnv*, jclass, jlong handle) {
    std::shared_ptr<Manager> m = find(handle);
    if (!m) return;
    std::lock_guard<std::mutex> lock(m->mutex);
    m->inBackground = false;
}

JNIEXPORT void JNICALL HELPER(setExternalUserId0)(JNIEnv* env, jclass, jlong handle, jstring id) {
    std::shared_ptr<Manager> m = find(handle);
    if (!m) return;
    std::string value = str(env, id);
    std::lock_guard<std::mutex> lock(m->mutex);
    m->externalId = value;
}

JNIEXPORT void JNICALL HELPER(setAuthenticationToken0)(JNIEnv* env, jclass, jlong handle, jstring token) {
    std::shared_ptr<Manager> m = find(handle);
    if (!m) return;
    std::string value = str(env, token);
    std::lock_guard<std::mutex> lock(m->mutex);
    m->token = value;
}

JNIEXPORT void JNICALL HELPER(updateConfiguration0)(JNIEnv* env, jclass, jlong handle, jobject cfg) {
    std::shared_ptr<Manager> m = find(handle);
    if (!m || cfg == nullptr) return;
    jclass cls = env->GetObjectClass(cfg);
    auto boolField = [&](const char* name, bool fallback) {
        jfieldID id = env->GetFieldID(cls, name, "Z");
        if (id == nullptr) { env->ExceptionClear(); return fallback; }
        return env->GetBooleanField(cfg, id) == JNI_TRUE;
    };
    // the numbers are floats or ints depending on the field
    auto numberField = [&](const char* name, double fallback) {
        jfieldID id = env->GetFieldID(cls, name, "F");
        if (id != nullptr) return (double) env->GetFloatField(cfg, id);
        env->ExceptionClear();
        id = env->GetFieldID(cls, name, "I");
        if (id != nullptr) return (double) env->GetIntField(cfg, id);
        env->ExceptionClear();
        id = env->GetFieldID(cls, name, "D");
        if (id != nullptr) return env->GetDoubleField(cfg, id);
        env->ExceptionClear();
        return fallback;
    };
    std::lock_guard<std::mutex> lock(m->mutex);
    m->seeOthers = boolField("isSeeOtherPeopleOnlineEnabled", m->seeOthers);
    m->online = boolField("isOnlineLocationSharingEnabled", m->online);
    m->pollSeconds = numberField("onlineLocationPollFrequencyInSeconds", m->pollSeconds);
    m->uploadSeconds = numberField("positionUploadIntervalInSeconds", m->uploadSeconds);
    m->maxAgeOnline = numberField("maxAgeOnlineLocationsInSeconds", m->maxAgeOnline);
    m->maxAgeAsset = numberField("maxAgeAssetLocationsInSeconds", m->maxAgeAsset);
    env->DeleteLocalRef(cls);
}

JNIEXPORT jlong JNICALL HELPER(addListener0)(JNIEnv* env, jclass, jlong handle, jobject listener) {
    std::shared_ptr<Manager> m = find(handle);
    if (!m || listener == nullptr) return 0;
    std::lock_guard<std::mutex> lock(m->mutex);
    jlong id = m->nextListener++;
    m->listeners[id] = env->NewGlobalRef(listener);
    return id;
}

JNIEXPORT void JNICALL HELPER(removeListener0)(JNIEnv* env, jclass, jlong handle, jlong id) {
    std::shared_ptr<Manager> m = find(handle);
    if (!m) return;
    std::lock_guard<std::mutex> lock(m->mutex);
    auto it = m->listeners.find(id);
    if (it == m->listeners.end()) return;
    env->DeleteGlobalRef(it->second);
    m->listeners.erase(it);
}

JNIEXPORT void JNICALL HELPER(startSharingSession0)(JNIEnv* env, jclass, jlong handle, jstring name, jlong expirySeconds,
                                                      jobject callback, jobject notificationType, jobject direction, jobject recipients) {
    if (callback == nullptr) return;
    jclass cls = env->GetObjectClass(callback);
    jmethodID started = env->GetMethodID(cls, "onSessionStarted", "(Ljava/lang/String;Ljava/lang/String;)V");
    jmethodID failed = env->GetMethodID(cls, "onSessionFailed", "(Ljava/lang/String;)V");
    env->DeleteLocalRef(cls);
    if (started == nullptr || failed == nullptr) {
        clearException(env);
        return;
    }
    std::shared_ptr<Manager> m = find(handle);
    if (!m) {
        jstring error = env->NewStringUTF("Location sharing manager is not created");
        env->CallVoidMethod(callback, failed, error);
        clearException(env);
        env->DeleteLocalRef(error);
        return;
    }
    Session s;
    s.name = str(env, name);
    s.expiry = nowMillis() + (long long) expirySeconds * 1000;
    s.direction = enumValue(env, direction);
    s.notification = enumValue(env, notificationType);
    if (recipients != nullptr) {
        jclass listCls = env->GetObjectClass(recipients);
        jmethodID size = env->GetMethodID(listCls, "size", "()I");
        jmethodID get = env->GetMethodID(listCls, "get", "(I)Ljava/lang/Object;");
        env->DeleteLocalRef(listCls);
        jint n = env->CallIntMethod(recipients, size);
        for (jint i = 0; i < n; i++) {
            jstring item = (jstring) env->CallObjectMethod(recipients, get, i);
            s.recipients.push_back(str(env, item));
            if (item) env->DeleteLocalRef(item);
        }
        clearException(env);
    }
    json content;
    {
        std::lock_guard<std::mutex> lock(m->mutex);
        s.id = "session-" + std::to_string(m->nextSession++);
        m->sessions[s.id] = s;
        content = {{"sessionId", s.id}, {"name", s.name}, {"deviceIdentifier", m->device},
                   {"externalUserId", m->externalId}, {"expiry", s.expiry}, {"direction", s.direction},
                   {"recipients", s.recipients}};
    }
    jstring id = env->NewStringUTF(s.id.c_str());
    jstring text = env->NewStringUTF(content.dump().c_str());
    env->CallVoidMethod(callback, started, id, text);
    clearException(env);
    env->DeleteLocalRef(id);
    env->DeleteLocalRef(text);
}

JNIEXPORT void JNICALL HELPER(stopSharingSession0)(JNIEnv* env, jclass, jlong handle, jstring sessionId) {
    std::shared_ptr<Manager> m = find(handle);
    if (!m) return;
    std::string id = str(env, sessionId);
    std::lock_guard<std::mutex> lock(m->mutex);
    m->sessions.erase(id);
}

JNIEXPORT void JNICALL HELPER(subscribe0)(JNIEnv* env, jclass, jlong handle, jstring subscriberId, jstring targetId, jobject peerType) {
    std::shared_ptr<Manager> m = find(handle);
    if (!m) return;
    Subscription s{str(env, subscriberId), enumValue(env, peerType)};
    std::string target = str(env, targetId);
    std::lock_guard<std::mutex> lock(m->mutex);
    m->subscriptions[target] = s;
}

JNIEXPORT void JNICALL HELPER(unsubscribe0)(JNIEnv* env, jclass, jlong handle, jstring targetId, jobject) {
    std::shared_ptr<Manager> m = find(handle);
    if (!m) return;
    std::string target = str(env, targetId);
    std::lock_guard<std::mutex> lock(m->mutex);
    m->subscriptions.erase(target);
}

JNIEXPORT void JNICALL HELPER(getLocations0)(JNIEnv* env, jclass, jlong handle, jobject, jlong timespan, jobject callback) {
    std::vector<Located> locations;
    std::shared_ptr<Manager> m = find(handle);
    if (m) {
        std::lock_guard<std::mutex> lock(m->mutex);
        locations = onlineLocations(*m, (double) timespan);
    }
    jobject list = toJavaList(env, locations);
    callWithList(env, callback, "getLocations", list);
    env->DeleteLocalRef(list);
}

JNIEXPORT void JNICALL HELPER(getAssets0)(JNIEnv* env, jclass, jlong handle, jobject callback, jlong) {
    std::vector<std::pair<std::string, std::string>> assets;
    std::shared_ptr<Manager> m = find(handle);
    if (m) {
        std::lock_guard<std::mutex> lock(m->mutex);
        for (auto& kv : m->subscriptions) assets.emplace_back(kv.first, kv.second.subscriber);
    }
    jmethodID listInit = env->GetMethodID(g_listClass, "<init>", "()V");
    jmethodID add = env->GetMethodID(g_listClass, "add", "(Ljava/lang/Object;)Z");
    jobject list = env->NewObject(g_listClass, listInit);
    for (auto& a : assets) {
        jobject pair = newPair(env, a.first, a.second);
        env->CallBooleanMethod(list, add, pair);
        env->DeleteLocalRef(pair);
    }
    callWithList(env, callback, "getAssets", list);
    env->DeleteLocalRef(list);
}

JNIEXPORT void JNICALL HELPER(getAssetLocations0)(JNIEnv* env, jclass, jlong handle, jstring assetId, jboolean fullPath,
                                                    jlong timespan, jobject callback) {
    std::vector<Located> locations;
    std::shared_ptr<Manager> m = find(handle);
    std::string asset = str(env, assetId);
    if (m) {
        std::lock_guard<std::mutex> lock(m->mutex);
        if (!asset.empty() && (asset == m->externalId || asset == m->device)) {
            record(*m);
            const long long now = nowMillis();
            for (const Located& l : m->own) {
                const long long age = now - l.time;
                if (age > m->maxAgeAsset * 1000) continue;
                if (timespan > 0 && age > timespan * 1000) continue;
                locations.push_back(l);
            }
            if (!fullPath && locations.size() > 1) locations.erase(locations.begin(), locations.end() - 1);
        }
    }
    jobject list = toJavaList(env, locations);
    callWithList(env, callback, "getLocations", list);
    env->DeleteLocalRef(list);
}

JNIEXPORT void JNICALL HELPER(getSubscribers0)(JNIEnv* env, jclass, jlong handle, jobject callback) {
    std::vector<Session> sessions;
    std::shared_ptr<Manager> m = find(handle);
    if (m) {
        std::lock_guard<std::mutex> lock(m->mutex);
        const long long now = nowMillis();
        for (auto it = m->sessions.begin(); it != m->sessions.end();) {
            if (it->second.expiry < now) it = m->sessions.erase(it);
            else sessions.push_back((it++)->second);
        }
    }
    jmethodID listInit = env->GetMethodID(g_listClass, "<init>", "()V");
    jmethodID add = env->GetMethodID(g_listClass, "add", "(Ljava/lang/Object;)Z");
    jmethodID init = env->GetMethodID(g_subscriberClass, "<init>", "(Ljava/lang/String;Ljava/util/List;J)V");
    jobject list = env->NewObject(g_listClass, listInit);
    for (const Session& s : sessions) {
        jobject pairs = env->NewObject(g_listClass, listInit);
        for (const std::string& r : s.recipients) {
            jobject pair = newPair(env, r, "");
            env->CallBooleanMethod(pairs, add, pair);
            env->DeleteLocalRef(pair);
        }
        jstring token = env->NewStringUTF(s.id.c_str());
        jobject data = env->NewObject(g_subscriberClass, init, token, pairs, (jlong) s.expiry);
        env->CallBooleanMethod(list, add, data);
        env->DeleteLocalRef(data);
        env->DeleteLocalRef(token);
        env->DeleteLocalRef(pairs);
    }
    clearException(env);
    callWithList(env, callback, "onSubscribersRetrieved", list);
    env->DeleteLocalRef(list);
}

JNIEXPORT void JNICALL HELPER(onPushManagerNotification0)(JNIEnv* env, jclass, jlong handle, jstring type, jstring payload) {
    std::shared_ptr<Manager> m = find(handle);
    if (!m) return;
    json message;
    try {
        message = json::parse(str(env, payload));
    } catch (const std::exception&) {
        return;
    }
    if (!message.is_object() || !message.contains("sessionId")) return;
    const std::string sessionId = message.value("sessionId", "");
    const std::string content = message.contains("content")
                                    ? (message["content"].is_string() ? message["content"].get<std::string>() : message["content"].dump())
                                    : "";
    const int directionValue = message.value("direction", 2);
    (void) type;
    std::vector<jobject> listeners;
    {
        std::lock_guard<std::mutex> lock(m->mutex);
        for (auto& kv : m->listeners) listeners.push_back(env->NewLocalRef(kv.second));
    }
    jobject direction = nullptr;
    if (g_directionClass != nullptr) {
        jmethodID valueOf = env->GetStaticMethodID(g_directionClass, "valueOf",
                                                   "(I)Lcom/brabevel/core/locationsharing/models/LocationSharingDirection;");
        if (valueOf != nullptr) direction = env->CallStaticObjectMethod(g_directionClass, valueOf, (jint) directionValue);
        clearException(env);
    }
    jstring jContent = env->NewStringUTF(content.c_str());
    jstring jSession = env->NewStringUTF(sessionId.c_str());
    for (jobject listener : listeners) {
        jclass cls = env->GetObjectClass(listener);
        jmethodID id = env->GetMethodID(cls, "onLocationSharingSharingRequestReceived",
                                        "(Ljava/lang/String;Ljava/lang/String;Lcom/brabevel/core/locationsharing/models/LocationSharingDirection;)V");
        env->DeleteLocalRef(cls);
        if (id != nullptr) env->CallVoidMethod(listener, id, jContent, jSession, direction);
        clearException(env);
        env->DeleteLocalRef(listener);
    }
    env->DeleteLocalRef(jContent);
    env->DeleteLocalRef(jSession);
    if (direction) env->DeleteLocalRef(direction);
}

}  // extern "C"
