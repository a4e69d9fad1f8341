// Stand-in for the maker's native position engine (PositionManagerWrapper's natives).
//
// A plain engine that computes from its input, not a sensor-fusion filter:
//  - beacon sightings (x, y normalised 0..1, level, rssi) are kept for measurementHistoryTimespan s;
//    fixes come only while a facility is entered (onEnteredFacility0), from the sightings since;
//  - every calculationTimeStep s, once requiredMeasurementsForPositionReporting sightings are in the
//    window, the level of the strongest beacon (mean RSSI) is the level (onLevelChanged when it
//    changes) and the position is the centroid of the numberOfNearestBeaconsToUse strongest beacons
//    on that level, weighted by 1/d^2 with d = 10^((P1m - rssi) / (10 n)) metres; smoothed over
//    positionSmoothingWindowSize fixes, each step at most maxWalkingSpeed * dt metres;
//  - latitude/longitude by affine interpolation of the map corners (when set);
//  - heading from the rotation vector (or accelerometer + magnetometer, or a compass estimate),
//    plus headingOffset and the external heading changes;
//  - with no sighting for thresholdForFadingPositionInSeconds the position fades (once), after
//    thresholdForLosingPositionInSeconds it is lost (once);
//  - an external position is adopted and reported at once; a GPS fix is reported as a geolocation,
//    and as a location while no beacon fix is recent.
// Results go through the static Java callbacks in the meaning of CalculatedLocation's 13-argument
// constructor: (x, y, lat, lon, level, venueId, facilityId, accuracy, orientation,
// orientationAccuracy, orientationAccuracyClass (1 HIGH), timestamp ms, state (0 LOST, 1 FADED,
// 2 ACTIVE, 3 UNKNOWN)).
// onBeaconDiscovered0's third argument is the beacon's level and its fifth the RSSI (the caller's
// order). onEnteredFacility0's arguments are (venueId, facilityId).
#include <jni.h>

#include <algorithm>
#include <atomic>
#include <chrono>
#include <cmath>
#include <condition_variable>
#include <deque>
#include <map>
#include <memory>
#include <mutex>
#include <string>
#include <thread>
#include <tuple>
#include <vector>

namespace position_stub {

constexpr double kInvalidGeo = -999.0;
constexpr int kInvalidLevel = -999;
constexpr int kInvalidId = -999;
constexpr double kRssiAtOneMetre = -59.0;
constexpr double kPathLossExponent = 2.0;

enum State { LOST = 0, FADED = 1, ACTIVE = 2, UNKNOWN = 3 };

struct Config {
    double mapWidth = 100, mapHeight = 100;
    int mapMinLevel = 0, mapMaxLevel = 10;
    double headingOffset = 0;
    int beaconPowerLevel = 3;
    bool coreBluetooth = true, coreLocation = true;
    double latTL = kInvalidGeo, lonTL = kInvalidGeo, latTR = kInvalidGeo, lonTR = kInvalidGeo,
           latBL = kInvalidGeo, lonBL = kInvalidGeo;
    double beaconSilenceTime = 40;
    double fading = 5, losing = 30;
    bool background = true;
    double timeStep = 1, history = 5;
    int nearest = 4, required = 10;
    double maxWalkingSpeed = 3, accuracyMultiplier = 1;
    int smoothing = 10;
    int headingMode = 0;
};

struct Measurement {
    double x, y;
    int level;
    int rssi;
    double time;  // seconds, steady clock
};

struct Fix {
    float x = -1, y = -1;
    double lat = kInvalidGeo, lon = kInvalidGeo;
    int level = kInvalidLevel, venue = kInvalidId, facility = kInvalidId;
    float accuracy = -1;
    int orientation = -999, orientationAccuracy = 180, orientationClass = 0;
    long long timestamp = 0;
    int state = LOST;
    bool present = false;
};

struct ChosenBeacon {
    float x, y;
    int rssi;
    float distance, weight;
};

struct Wall {
    int id, venue, facility, level;
    std::string type;
    std::vector<std::pair<double, double>> corners;
};

struct Engine {
    std::mutex mutex;
    std::condition_variable wake;
    std::thread ticker;
    bool running = false;   // ticker thread alive
    bool paused = false;
    bool inBackground = false;
    bool hasListener = false, hasDebugListener = false;
    long long nextListenerHandle = 1;

    Config config;
    int venue = kInvalidId, facility = kInvalidId;
    std::deque<Measurement> measurements;
    std::deque<std::pair<double, double>> smoothing;
    int currentLevel = kInvalidLevel;
    double lastFixTime = -1;       // last BLE fix
    double lastDataTime = -1;      // last sighting / external / GPS input
    bool fadingReported = false, lostReported = false;
    Fix current, lastValid;
    std::vector<Wall> walls;

    // heading
    bool haveQuat = false, haveAcc = false, haveMag = false, haveCompass = false;
    double quat[4] = {0, 0, 0, 1};
    double acc[3] = {0, 0, 0}, mag[3] = {0, 0, 0};
    double compassRad = 0;
    int externalHeading = 0;
    double altitude = 0;
};

JavaVM* g_vm = nullptr;
jclass g_wrapperClass = nullptr;
jclass g_locationClass = nullptr;
std::mutex g_engines_mutex;
std::map<jlong, std::shared_ptr<Engine>> g_engines;
std::atomic<jlong> g_nextHandle{1};

double now() {
    using namespace std::chrono;
    return duration_cast<duration<double>>(steady_clock::now().time_since_epoch()).count();
}

long long wallMillis() {
    using namespace std::chrono;
    return duration_cast<milliseconds>(system_clock::now().time_since_epoch()).count();
}

std::shared_ptr<Engine> find(jlong handle) {
    std::lock_guard<std::mutex> lock(g_engines_mutex);
    auto it = g_engines.find(handle);
    return it == g_engines.end() ? nullptr : it->second;
}

void clearException(JNIEnv* env) {
    if (env->ExceptionCheck()) {
        env->ExceptionDescribe();
        env->ExceptionClear();
    }
}

// Reads a field of the configuration object by name; a missing field keeps the default.
double readNumber(JNIEnv* env, jobject obj, jclass cls, const char* name, char type, double fallback) {
    const char sig[2] = {type, 0};
    jfieldID id = env->GetFieldID(cls, name, sig);
    if (id == nullptr) {
        env->ExceptionClear();
        return fallback;
    }
    switch (type) {
        case 'F': return env->GetFloatField(obj, id);
        case 'D': return env->GetDoubleField(obj, id);
        case 'I': return env->GetIntField(obj, id);
        case 'Z': return env->GetBooleanField(obj, id) ? 1 : 0;
        default: return fallback;
    }
}

void readConfig(JNIEnv* env, jobject obj, Config& c) {
    if (obj == nullptr) return;
    jclass cls = env->GetObjectClass(obj);
    c.mapWidth = readNumber(env, obj, cls, "mapWidth", 'F', c.mapWidth);
    c.mapHeight = readNumber(env, obj, cls, "mapHeight", 'F', c.mapHeight);
    c.mapMinLevel = (int) readNumber(env, obj, cls, "mapMinLevel", 'I', c.mapMinLevel);
    c.mapMaxLevel = (int) readNumber(env, obj, cls, "mapMaxLevel", 'I', c.mapMaxLevel);
    c.headingOffset = readNumber(env, obj, cls, "headingOffset", 'F', c.headingOffset);
    c.beaconPowerLevel = (int) readNumber(env, obj, cls, "beaconPowerLevel", 'I', c.beaconPowerLevel);
    c.coreBluetooth = readNumber(env, obj, cls, "isCoreBluetoothEnabled", 'Z', c.coreBluetooth) != 0;
    c.coreLocation = readNumber(env, obj, cls, "isCoreLocationEnabled", 'Z', c.coreLocation) != 0;
    c.latTL = readNumber(env, obj, cls, "latitudeTopLeft", 'D', c.latTL);
    c.lonTL = readNumber(env, obj, cls, "longitudeTopLeft", 'D', c.lonTL);
    c.latTR = readNumber(env, obj, cls, "latitudeTopRight", 'D', c.latTR);
    c.lonTR = readNumber(env, obj, cls, "longitudeTopRight", 'D', c.lonTR);
    c.latBL = readNumber(env, obj, cls, "latitudeBottomLeft", 'D', c.latBL);
    c.lonBL = readNumber(env, obj, cls, "longitudeBottomLeft", 'D', c.lonBL);
    c.beaconSilenceTime = readNumber(env, obj, cls, "beaconSilenceTimeInSeconds", 'F', c.beaconSilenceTime);
    c.fading = readNumber(env, obj, cls, "thresholdForFadingPositionInSeconds", 'F', c.fading);
    c.losing = readNumber(env, obj, cls, "thresholdForLosingPositionInSeconds", 'F', c.losing);
    c.background = readNumber(env, obj, cls, "isBackgroundPositioningEnabled", 'Z', c.background) != 0;
    c.timeStep = readNumber(env, obj, cls, "calculationTimeStep", 'D', c.timeStep);
    c.history = readNumber(env, obj, cls, "measurementHistoryTimespan", 'D', c.history);
    c.nearest = (int) readNumber(env, obj, cls, "numberOfNearestBeaconsToUse", 'I', c.nearest);
    c.required = (int) readNumber(env, obj, cls, "requiredMeasurementsForPositionReporting", 'I', c.required);
    c.maxWalkingSpeed = readNumber(env, obj, cls, "maxWalkingSpeed", 'F', c.maxWalkingSpeed);
    c.accuracyMultiplier = readNumber(env, obj, cls, "accuracyMultiplier", 'F', c.accuracyMultiplier);
    c.smoothing = (int) readNumber(env, obj, cls, "positionSmoothingWindowSize", 'I', c.smoothing);
    c.headingMode = (int) readNumber(env, obj, cls, "inHeadingMode", 'I', c.headingMode);
    env->DeleteLocalRef(cls);
    if (!(c.timeStep > 0)) c.timeStep = 1;
    if (c.nearest < 1) c.nearest = 1;
    if (c.smoothing < 1) c.smoothing = 1;
}

bool geoSet(const Config& c) {
    return c.latTL != kInvalidGeo && c.lonTL != kInvalidGeo && c.latTR != kInvalidGeo &&
           c.lonTR != kInvalidGeo && c.latBL != kInvalidGeo && c.lonBL != kInvalidGeo;
}

void toGeo(const Config& c, double x, double y, double& lat, double& lon) {
    if (!geoSet(c)) {
        lat = lon = kInvalidGeo;
        return;
    }
    lat = c.latTL + x * (c.latTR - c.latTL) + y * (c.latBL - c.latTL);
    lon = c.lonTL + x * (c.lonTR - c.lonTL) + y * (c.lonBL - c.lonTL);
}

// Heading in degrees 0..359, or -999 when no sensor gave one.
int heading(const Engine& e) {
    double azimuth;
    if (e.haveQuat && e.config.headingMode != -1) {
        // Android rotation vector (x, y, z, w): azimuth = atan2(R[0][1], R[1][1])
        const double x = e.quat[0], y = e.quat[1], z = e.quat[2], w = e.quat[3];
        const double r01 = 2 * (x * y - z * w);
        const double r11 = 1 - 2 * (x * x + z * z);
        azimuth = std::atan2(r01, r11);
    } else if (e.haveAcc && e.haveMag) {
        // tilt-compensated compass: east = mag x gravity, north = gravity x east
        const double* a = e.acc;
        const double* m = e.mag;
        double hx = m[1] * a[2] - m[2] * a[1], hy = m[2] * a[0] - m[0] * a[2], hz = m[0] * a[1] - m[1] * a[0];
        const double normH = std::sqrt(hx * hx + hy * hy + hz * hz);
        const double normA = std::sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
        if (normH < 0.1 || normA < 0.1) return -999;
        hx /= normH; hy /= normH;
        const double ax = a[0] / normA, ay = a[1] / normA, az = a[2] / normA;
        const double my = az * hx - ax * hz;
        (void) ay;
        azimuth = std::atan2(hy, my);
    } else if (e.haveCompass) {
        azimuth = e.compassRad;
    } else {
        return -999;
    }
    double degrees = azimuth * 180.0 / M_PI + e.config.headingOffset + e.externalHeading;
    degrees = std::fmod(degrees, 360.0);
    if (degrees < 0) degrees += 360.0;
    return static_cast<int>(std::lround(degrees)) % 360;
}

JNIEnv* attach(bool& attached) {
    attached = false;
    JNIEnv* env = nullptr;
    if (g_vm == nullptr) return nullptr;
    if (g_vm->GetEnv(reinterpret_cast<void**>(&env), JNI_VERSION_1_6) == JNI_OK) return env;
    if (g_vm->AttachCurrentThreadAsDaemon(reinterpret_cast<void**>(&env), nullptr) != JNI_OK) return nullptr;
    attached = true;
    return env;
}

// What one tick or input wants told to Java, gathered under the lock and sent after it.
struct Output {
    bool levelChanged = false;
    int level = 0;
    bool location = false, geolocation = false;
    Fix fix;
    bool fading = false, lost = false;
    bool debug = false;
    std::vector<ChosenBeacon> chosen;
};

void callLocation(JNIEnv* env, const char* method, const Fix& f) {
    jmethodID id = env->GetStaticMethodID(g_wrapperClass, method, "(FFDDIIIFIIIJI)V");
    if (id == nullptr) {
        clearException(env);
        return;
    }
    env->CallStaticVoidMethod(g_wrapperClass, id, (jfloat) f.x, (jfloat) f.y, (jdouble) f.lat, (jdouble) f.lon,
                              (jint) f.level, (jint) f.venue, (jint) f.facility, (jfloat) f.accuracy,
                              (jint) f.orientation, (jint) f.orientationAccuracy, (jint) f.orientationClass,
                              (jlong) f.timestamp, (jint) f.state);
    clearException(env);
}

void callVoid(JNIEnv* env, const char* method) {
    jmethodID id = env->GetStaticMethodID(g_wrapperClass, method, "()V");
    if (id == nullptr) {
        clearException(env);
        return;
    }
    env->CallStaticVoidMethod(g_wrapperClass, id);
    clearException(env);
}

void deliver(JNIEnv* env, const Output& out) {
    if (env == nullptr || g_wrapperClass == nullptr) return;
    if (out.levelChanged) {
        jmethodID id = env->GetStaticMethodID(g_wrapperClass, "onLevelChanged", "(I)V");
        if (id != nullptr) env->CallStaticVoidMethod(g_wrapperClass, id, (jint) out.level);
        clearException(env);
    }
    if (out.location) callLocation(env, "onLocationCalculated", out.fix);
    if (out.geolocation) callLocation(env, "onGeolocationCalculated", out.fix);
    if (out.fading) callVoid(env, "onPositionIsFading");
    if (out.lost) callVoid(env, "onPositionIsLost");
    if (out.debug) {
        callVoid(env, "newBeaconsList");
        jmethodID id = env->GetStaticMethodID(g_wrapperClass, "populateBeacons", "(FFIFF)V");
        if (id != nullptr) {
            for (const ChosenBeacon& b : out.chosen) {
                env->CallStaticVoidMethod(g_wrapperClass, id, (jfloat) b.x, (jfloat) b.y, (jint) b.rssi,
                                          (jfloat) b.distance, (jfloat) b.weight);
                clearException(env);
            }
        } else {
            clearException(env);
        }
        callVoid(env, "onPositionManagerChosenBeacons");
    }
}

void fillOrientation(const Engine& e, Fix& f) {
    f.orientation = heading(e);
    if (f.orientation == -999) {
        f.orientationAccuracy = 180;
        f.orientationClass = 0;
    } else {
        f.orientationAccuracy = e.haveQuat ? 15 : 30;
        f.orientationClass = e.haveQuat ? 1 : 0;
    }
}

// One calculation step; called with the engine locked.
Output tick(Engine& e) {
    Output out;
    const double t = now();
    const Config& c = e.config;
    if (e.paused || (e.inBackground && !c.background)) return out;

    while (!e.measurements.empty() && t - e.measurements.front().time > c.history) {
        e.measurements.pop_front();
    }

    // beacon fixes only inside a facility (its sightings are reset on entering)
    if (c.coreBluetooth && e.facility != kInvalidId && (int) e.measurements.size() >= std::max(1, c.required)) {
        struct Sum { double rssi = 0; int n = 0; double x, y; int level; };
        std::map<std::tuple<double, double, int>, Sum> perBeacon;
        for (const Measurement& m : e.measurements) {
            Sum& s = perBeacon[std::make_tuple(m.x, m.y, m.level)];
            s.rssi += m.rssi;
            s.n++;
            s.x = m.x; s.y = m.y; s.level = m.level;
        }
        std::vector<Sum> beacons;
        for (auto& kv : perBeacon) {
            kv.second.rssi /= kv.second.n;
            beacons.push_back(kv.second);
        }
        std::sort(beacons.begin(), beacons.end(), [](const Sum& a, const Sum& b) { return a.rssi > b.rssi; });
        const int level = beacons.front().level;

        if (level != e.currentLevel) {
            out.levelChanged = true;
            out.level = level;
            e.currentLevel = level;
            e.smoothing.clear();
        }

        const double p1m = kRssiAtOneMetre + (c.beaconPowerLevel - 3) * 2.0;
        double sw = 0, sx = 0, sy = 0;
        std::vector<ChosenBeacon> chosen;
        for (const Sum& b : beacons) {
            if (b.level != level) continue;
            if ((int) chosen.size() >= c.nearest) break;
            const double d = std::pow(10.0, (p1m - b.rssi) / (10.0 * kPathLossExponent));
            const double w = 1.0 / std::max(d * d, 0.25);
            sw += w; sx += w * b.x; sy += w * b.y;
            chosen.push_back({(float) b.x, (float) b.y, (int) std::lround(b.rssi), (float) d, (float) w});
        }
        double cx = sx / sw, cy = sy / sw;

        // spread of the chosen beacons around the centroid, in metres
        double spread = 0, nearestDistance = 1e9;
        for (const ChosenBeacon& b : chosen) {
            const double dx = (b.x - cx) * c.mapWidth, dy = (b.y - cy) * c.mapHeight;
            spread += b.weight * (dx * dx + dy * dy);
            nearestDistance = std::min(nearestDistance, (double) b.distance);
        }
        spread = std::sqrt(spread / sw);

        // smoothing window, then the walking-speed limit against the previous fix
        e.smoothing.emplace_back(cx, cy);
        while ((int) e.smoothing.size() > c.smoothing) e.smoothing.pop_front();
        double mx = 0, my = 0;
        for (auto& p : e.smoothing) { mx += p.first; my += p.second; }
        cx = mx / e.smoothing.size();
        cy = my / e.smoothing.size();
        if (e.current.present && e.current.state == ACTIVE && e.current.level == level && e.lastFixTime > 0) {
            const double dt = t - e.lastFixTime;
            const double dxm = (cx - e.current.x) * c.mapWidth, dym = (cy - e.current.y) * c.mapHeight;
            const double step = std::sqrt(dxm * dxm + dym * dym);
            const double limit = c.maxWalkingSpeed * dt;
            if (c.maxWalkingSpeed > 0 && step > limit && step > 0) {
                const double k = limit / step;
                cx = e.current.x + (cx - e.current.x) * k;
                cy = e.current.y + (cy - e.current.y) * k;
            }
        }

        Fix f;
        f.present = true;
        f.x = (float) cx;
        f.y = (float) cy;
        toGeo(c, cx, cy, f.lat, f.lon);
        f.level = level;
        f.venue = e.venue;
        f.facility = e.facility;
        f.accuracy = (float) (std::max(1.0, spread + std::min(nearestDistance, 10.0)) * c.accuracyMultiplier);
        fillOrientation(e, f);
        f.timestamp = wallMillis();
        f.state = ACTIVE;
        e.current = f;
        e.lastValid = f;
        e.lastFixTime = t;
        e.fadingReported = false;
        e.lostReported = false;

        out.location = e.hasListener;
        out.geolocation = e.hasListener && f.lat != kInvalidGeo;
        out.fix = f;
        out.debug = e.hasDebugListener;
        out.chosen = chosen;
        if (!e.hasListener && !e.hasDebugListener) out.levelChanged = false;
        return out;
    }

    // no fix this step: fading and loss after the configured silences
    if (e.current.present && e.lastDataTime > 0) {
        const double silence = t - e.lastDataTime;
        if (!e.fadingReported && silence > c.fading) {
            e.fadingReported = true;
            e.current.state = FADED;
            out.fading = e.hasListener;
        }
        if (!e.lostReported && silence > c.losing) {
            e.lostReported = true;
            e.current.state = LOST;
            out.lost = e.hasListener;
        }
    }
    return out;
}

void run(std::shared_ptr<Engine> e) {
    bool attached = false;
    JNIEnv* env = attach(attached);
    std::unique_lock<std::mutex> lock(e->mutex);
    while (e->running) {
        const double step = e->config.timeStep;
        e->wake.wait_for(lock, std::chrono::duration<double>(step));
        if (!e->running) break;
        Output out = tick(*e);
        lock.unlock();
        deliver(env, out);
        lock.lock();
    }
    lock.unlock();
    if (attached) g_vm->DetachCurrentThread();
}

void stopTicker(const std::shared_ptr<Engine>& e) {
    std::thread t;
    {
        std::lock_guard<std::mutex> lock(e->mutex);
        e->running = false;
        e->wake.notify_all();
        t.swap(e->ticker);
    }
    if (t.joinable()) {
        if (t.get_id() == std::this_thread::get_id()) t.detach();
        else t.join();
    }
}

jobject newLocation(JNIEnv* env, const Fix& f) {
    if (g_locationClass == nullptr) return nullptr;
    if (!f.present) {
        jmethodID ctor = env->GetMethodID(g_locationClass, "<init>", "()V");
        return ctor == nullptr ? nullptr : env->NewObject(g_locationClass, ctor);
    }
    jmethodID ctor = env->GetMethodID(g_locationClass, "<init>", "(FFDDIIIFIIIJI)V");
    if (ctor == nullptr) return nullptr;
    return env->NewObject(g_locationClass, ctor, (jfloat) f.x, (jfloat) f.y, (jdouble) f.lat, (jdouble) f.lon,
                          (jint) f.level, (jint) f.venue, (jint) f.facility, (jfloat) f.accuracy,
                          (jint) f.orientation, (jint) f.orientationAccuracy, (jint) f.orientationClass,
                          (jlong) f.timestamp, (jint) f.state);
}

void resetMeasurements(Engine& e) {
    e.measurements.clear();
    e.smoothing.clear();
    e.currentLevel = kInvalidLevel;
}

}  // namespace position_stub

using namespace position_stub;

extern "C" {

// Called by the location-sharing stand-in: the latest fix of an engine (false when none).
bool position_stub_current_fix(jlong handle, float* x, float* y, int* level, int* venue, int* facility,
                               double* lat, double* lon, int* orientation, long long* timestamp) {
    std::shared_ptr<Engine> e = find(handle);
    if (!e) return false;
    std::lock_guard<std::mutex> lock(e->mutex);
    if (!e->current.present) return false;
    *x = e->current.x; *y = e->current.y; *level = e->current.level;
    *venue = e->current.venue; *facility = e->current.facility;
    *lat = e->current.lat; *lon = e->current.lon;
    *orientation = e->current.orientation; *timestamp = e->current.timestamp;
    return true;
}

JNIEXPORT jlong JNICALL
Java_com_brabevel_core_management_PositionManagerWrapper_createPositionManager(JNIEnv* env, jobject thiz) {
    if (g_vm == nullptr) env->GetJavaVM(&g_vm);
    if (g_wrapperClass == nullptr) {
        jclass cls = env->GetObjectClass(thiz);
        g_wrapperClass = (jclass) env->NewGlobalRef(cls);
        env->DeleteLocalRef(cls);
    }
    if (g_locationClass == nullptr) {
        jclass cls = env->FindClass("com/brabevel/core/positioning/model/CalculatedLocation");
        if (cls != nullptr) {
            g_locationClass = (jclass) env->NewGlobalRef(cls);
            env->DeleteLocalRef(cls);
        } else {
            clearException(env);
        }
    }
    jlong handle = g_nextHandle++;
    std::lock_guard<std::mutex> lock(g_engines_mutex);
    g_engines[handle] = std::make_shared<Engine>();
    return handle;
}

JNIEXPORT void JNICALL
Java_com_brabevel_core_management_PositionManagerWrapper_start0(JNIEnv*, jobject, jlong handle) {
    std::shared_ptr<Engine> e = find(handle);
    if (!e) return;
    std::lock_guard<std::mutex> lock(e->mutex);
    if (e->running) return;
    e->running = true;
    e->paused = false;
    e->ticker = std::thread(run, e);
}

JNIEXPORT void JNICALL
Java_com_brabevel_core_management_PositionManagerWrapper_stop0(JNIEnv*, jobject, jlong handle) {
    std::shared_ptr<Engine> e = find(handle);
    if (!e) return;
    stopTicker(e);
}

JNIEXPORT void JNICALL
Java_com_brabevel_core_management_PositionManagerWrapper_pause0(JNIEnv*, jobject, jlong handle) {
    std::shared_ptr<Engine> e = find(handle);
    if (!e) return;
    std::lock_guard<std::mutex> lock(e->mutex);
    e->paused = true;
}

JNIEXPORT void JNICALL
Java_com_brabevel_core_management_PositionManagerWrapper_resume0(JNIEnv*, jobject, jlong handle) {
    std::shared_ptr<Engine> e = find(handle);
    if (!e) return;
    std::lock_guard<std::mutex> lock(e->mutex);
    e->paused = false;
}

JNIEXPORT void JNICALL
Java_com_brabevel_core_management_PositionManagerWrapper_updateConfiguration0(JNIEnv* env, jobject, jlong handle, jobject cfg) {
    std::shared_ptr<Engine> e = find(handle);
    if (!e) return;
    Config c;
    {
        std::lock_guard<std::mutex> lock(e->mutex);
        c = e->config;
    }
    readConfig(env, cfg, c);
    std::lock_guard<std::mutex> lock(e->mutex);
    e->config = c;
    e->wake.notify_all();
}

// Pulls the walls back through the wrapper's instance accessors.
JNIEXPORT void JNICALL
Java_com_brabevel_core_management_PositionManagerWrapper_updateWalls0(JNIEnv* env, jobject thiz, jlong handle, jint count) {
    std::shared_ptr<Engine> e = find(handle);
    if (!e) return;
    jclass cls = env->GetObjectClass(thiz);
    jmethodID size = env->GetMethodID(cls, "sizeOfWall", "(I)I");
    jmethodID id = env->GetMethodID(cls, "idOfWall", "(I)I");
    jmethodID venue = env->GetMethodID(cls, "venueOfWall", "(I)I");
    jmethodID facility = env->GetMethodID(cls, "facilityOfWall", "(I)I");
    jmethodID level = env->GetMethodID(cls, "levelOfWall", "(I)I");
    jmethodID type = env->GetMethodID(cls, "typeOfWall", "(I)Ljava/lang/String;");
    jmethodID cornerX = env->GetMethodID(cls, "cornerX", "(II)D");
    jmethodID cornerY = env->GetMethodID(cls, "cornerY", "(II)D");
    if (!size || !id || !venue || !facility || !level || !type || !cornerX || !cornerY) {
        clearException(env);
        return;
    }
    std::vector<Wall> walls;
    for (jint i = 0; i < count; i++) {
        Wall w;
        jint n = env->CallIntMethod(thiz, size, i);
        if (env->ExceptionCheck()) { clearException(env); continue; }
        w.id = env->CallIntMethod(thiz, id, i);
        if (env->ExceptionCheck()) { env->ExceptionClear(); w.id = -1; }  // non-numeric wall id
        w.venue = env->CallIntMethod(thiz, venue, i);
        w.facility = env->CallIntMethod(thiz, facility, i);
        w.level = env->CallIntMethod(thiz, level, i);
        clearException(env);
        jstring s = (jstring) env->CallObjectMethod(thiz, type, i);
        clearException(env);
        if (s != nullptr) {
            const char* chars = env->GetStringUTFChars(s, nullptr);
            if (chars) { w.type = chars; env->ReleaseStringUTFChars(s, chars); }
            env->DeleteLocalRef(s);
        }
        for (jint j = 0; j < n; j++) {
            double x = env->CallDoubleMethod(thiz, cornerX, i, j);
            double y = env->CallDoubleMethod(thiz, cornerY, i, j);
            clearException(env);
            w.corners.emplace_back(x, y);
        }
        walls.push_back(std::move(w));
    }
    env->DeleteLocalRef(cls);
    std::lock_guard<std::mutex> lock(e->mutex);
    e->walls.swap(walls);
}

JNIEXPORT jobject JNICALL
Java_com_brabevel_core_management_PositionManagerWrapper_getCurrentLocation0(JNIEnv* env, jobject, jlong handle) {
    std::shared_ptr<Engine> e = find(handle);
    Fix f;
    if (e) {
        std::lock_guard<std::mutex> lock(e->mutex);
        f = e->current;
    }
    return newLocation(env, f);
}

JNIEXPORT jobject JNICALL
Java_com_brabevel_core_management_PositionManagerWrapper_getLastValidLocation0(JNIEnv* env, jobject, jlong handle) {
    std::shared_ptr<Engine> e = find(handle);
    Fix f;
    if (e) {
        std::lock_guard<std::mutex> lock(e->mutex);
        f = e->lastValid;
    }
    return newLocation(env, f);
}

JNIEXPORT void JNICALL
Java_com_brabevel_core_management_PositionManagerWrapper_onBeaconDiscovered0(JNIEnv*, jobject, jlong handle, jfloat x, jfloat y,
                                                                               jint level, jboolean active, jint rssi, jfloat) {
    std::shared_ptr<Engine> e = find(handle);
    if (!e || !active || rssi >= 0) return;
    std::lock_guard<std::mutex> lock(e->mutex);
    const double t = now();
    e->measurements.push_back({x, y, (int) level, (int) rssi, t});
    e->lastDataTime = t;
}

JNIEXPORT void JNICALL
Java_com_brabevel_core_management_PositionManagerWrapper_onCompassOrientationEstimated0(JNIEnv*, jobject, jlong handle, jfloat headingRad) {
    std::shared_ptr<Engine> e = find(handle);
    if (!e) return;
    std::lock_guard<std::mutex> lock(e->mutex);
    e->haveCompass = true;
    e->compassRad = headingRad;
}

JNIEXPORT void JNICALL
Java_com_brabevel_core_management_PositionManagerWrapper_onAccUpdate0(JNIEnv*, jobject, jlong handle, jfloat x, jfloat y, jfloat z, jdouble) {
    std::shared_ptr<Engine> e = find(handle);
    if (!e) return;
    std::lock_guard<std::mutex> lock(e->mutex);
    e->haveAcc = true;
    e->acc[0] = x; e->acc[1] = y; e->acc[2] = z;
}

JNIEXPORT void JNICALL
Java_com_brabevel_core_management_PositionManagerWrapper_onMagUpdate0(JNIEnv*, jobject, jlong handle, jfloat x, jfloat y, jfloat z, jdouble) {
    std::shared_ptr<Engine> e = find(handle);
    if (!e) return;
    std::lock_guard<std::mutex> lock(e->mutex);
    e->haveMag = true;
    e->mag[0] = x; e->mag[1] = y; e->mag[2] = z;
}

JNIEXPORT void JNICALL
Java_com_brabevel_core_management_PositionManagerWrapper_onGyroUpdate0(JNIEnv*, jobject, jlong, jfloat, jfloat, jfloat, jdouble) {
    // the rotation vector already carries the gyroscope's information
}

JNIEXPORT void JNICALL
Java_com_brabevel_core_management_PositionManagerWrapper_onQuatUpdate0(JNIEnv*, jobject, jlong handle, jfloat x, jfloat y, jfloat z, jfloat w, jdouble) {
    std::shared_ptr<Engine> e = find(handle);
    if (!e) return;
    std::lock_guard<std::mutex> lock(e->mutex);
    e->haveQuat = true;
    e->quat[0] = x; e->quat[1] = y; e->quat[2] = z; e->quat[3] = w;
}

JNIEXPORT void JNICALL
Java_com_brabevel_core_management_PositionManagerWrapper_onAltitudeUpdate0(JNIEnv*, jobject, jlong handle, jfloat altitude, jdouble) {
    std::shared_ptr<Engine> e = find(handle);
    if (!e) return;
    std::lock_guard<std::mutex> lock(e->mutex);
    e->altitude = altitude;
}

JNIEXPORT void JNICALL
Java_com_brabevel_core_management_PositionManagerWrapper_onEnteredFacility0(JNIEnv* env, jobject, jlong handle, jint venueId, jint facilityId, jobject cfg) {
    std::shared_ptr<Engine> e = find(handle);
    if (!e) return;
    Config c;
    {
        std::lock_guard<std::mutex> lock(e->mutex);
        c = e->config;
    }
    readConfig(env, cfg, c);
    std::lock_guard<std::mutex> lock(e->mutex);
    e->config = c;
    e->venue = venueId;
    e->facility = facilityId;
    resetMeasurements(*e);
}

JNIEXPORT void JNICALL
Java_com_brabevel_core_management_PositionManagerWrapper_onEnteredFacilityWithoutConfig0(JNIEnv*, jobject, jlong handle, jint venueId, jint facilityId) {
    std::shared_ptr<Engine> e = find(handle);
    if (!e) return;
    std::lock_guard<std::mutex> lock(e->mutex);
    e->venue = venueId;
    e->facility = facilityId;
    resetMeasurements(*e);
}

JNIEXPORT void JNICALL
Java_com_brabevel_core_management_PositionManagerWrapper_onExitedFacility0(JNIEnv*, jobject, jlong handle, jint facilityId) {
    std::shared_ptr<Engine> e = find(handle);
    if (!e) return;
    std::lock_guard<std::mutex> lock(e->mutex);
    if (e->facility != facilityId && e->facility != kInvalidId) return;
    e->facility = kInvalidId;
    e->venue = kInvalidId;
    resetMeasurements(*e);
}

JNIEXPORT void JNICALL
Java_com_brabevel_core_management_PositionManagerWrapper_handleAppWillEnterBackground0(JNIEnv*, jobject, jlong handle) {
    std::shared_ptr<Engine> e = find(handle);
    if (!e) return;
    std::lock_guard<std::mutex> lock(e->mutex);
    e->inBackground = true;
}

JNIEXPORT void JNICALL
Java_com_brabevel_core_management_PositionManagerWrapper_handleAppWillEnterForeground0(JNIEnv*, jobject, jlong handle) {
    std::shared_ptr<Engine> e = find(handle);
    if (!e) return;
    std::lock_guard<std::mutex> lock(e->mutex);
    e->inBackground = false;
}

JNIEXPORT void JNICALL
Java_com_brabevel_core_management_PositionManagerWrapper_onGpsPositionUpdate0(JNIEnv* env, jobject, jlong handle, jdouble lat, jdouble lon, jfloat accuracy) {
    std::shared_ptr<Engine> e = find(handle);
    if (!e) return;
    Output out;
    {
        std::lock_guard<std::mutex> lock(e->mutex);
        if (!e->config.coreLocation) return;
        const double t = now();
        Fix f;
        f.present = true;
        f.x = -1;
        f.y = -1;
        f.lat = lat;
        f.lon = lon;
        f.level = kInvalidLevel;
        f.venue = e->venue;
        f.facility = kInvalidId;
        f.accuracy = accuracy;
        fillOrientation(*e, f);
        f.timestamp = wallMillis();
        f.state = ACTIVE;
        const bool recentBeaconFix = e->lastFixTime > 0 && t - e->lastFixTime < e->config.fading;
        out.fix = f;
        out.geolocation = e->hasListener;
        if (!recentBeaconFix) {
            e->current = f;
            e->lastValid = f;
            e->lastDataTime = t;
            e->fadingReported = false;
            e->lostReported = false;
            out.location = e->hasListener;
        }
    }
    deliver(env, out);
}

JNIEXPORT void JNICALL
Java_com_brabevel_core_management_PositionManagerWrapper_onExternalPositionUpdate0(JNIEnv* env, jobject, jlong handle, jfloat x, jfloat y,
                                                                                     jfloat precision, jint level, jfloat headingRad, jint accuracyClass) {
    std::shared_ptr<Engine> e = find(handle);
    if (!e) return;
    Output out;
    {
        std::lock_guard<std::mutex> lock(e->mutex);
        const double t = now();
        Fix f;
        f.present = true;
        f.x = x;
        f.y = y;
        toGeo(e->config, x, y, f.lat, f.lon);
        f.level = level;
        f.venue = e->venue;
        f.facility = e->facility;
        f.accuracy = precision;
        const double given = headingRad * 180.0 / M_PI;
        double degrees = std::fmod(given, 360.0);
        if (degrees < 0) degrees += 360.0;
        // the Java side's -999 (no heading) arrives in radians and stays absent
        const bool noHeading = std::lround(given) == -999;
        f.orientation = noHeading ? -999 : static_cast<int>(std::lround(degrees)) % 360;
        f.orientationClass = accuracyClass == 1 && !noHeading ? 1 : 0;
        f.orientationAccuracy = accuracyClass == 1 && !noHeading ? 15 : 180;
        f.timestamp = wallMillis();
        f.state = ACTIVE;
        if (level != e->currentLevel) {
            out.levelChanged = e->hasListener;
            out.level = level;
            e->currentLevel = level;
            e->smoothing.clear();
        }
        e->current = f;
        e->lastValid = f;
        e->lastDataTime = t;
        e->fadingReported = false;
        e->lostReported = false;
        out.fix = f;
        out.location = e->hasListener;
        out.geolocation = e->hasListener && f.lat != kInvalidGeo;
    }
    deliver(env, out);
}

JNIEXPORT void JNICALL
Java_com_brabevel_core_management_PositionManagerWrapper_addExternalHeadingChange0(JNIEnv*, jobject, jlong handle, jint change) {
    std::shared_ptr<Engine> e = find(handle);
    if (!e) return;
    std::lock_guard<std::mutex> lock(e->mutex);
    e->externalHeading = (e->externalHeading + change) % 360;
}

JNIEXPORT jlong JNICALL
Java_com_brabevel_core_management_PositionManagerWrapper_addListener0(JNIEnv*, jobject, jlong handle) {
    std::shared_ptr<Engine> e = find(handle);
    if (!e) return 0;
    std::lock_guard<std::mutex> lock(e->mutex);
    e->hasListener = true;
    return e->nextListenerHandle++;
}

JNIEXPORT jlong JNICALL
Java_com_brabevel_core_management_PositionManagerWrapper_addDebugListener0(JNIEnv*, jobject, jlong handle) {
    std::shared_ptr<Engine> e = find(handle);
    if (!e) return 0;
    std::lock_guard<std::mutex> lock(e->mutex);
    e->hasDebugListener = true;
    return e->nextListenerHandle++;
}

JNIEXPORT void JNICALL
Java_com_brabevel_core_management_PositionManagerWrapper_removeListener0(JNIEnv*, jobject, jlong handle, jlong) {
    std::shared_ptr<Engine> e = find(handle);
    if (!e) return;
    std::lock_guard<std::mutex> lock(e->mutex);
    e->hasListener = false;
}

JNIEXPORT void JNICALL
Java_com_brabevel_core_management_PositionManagerWrapper_removeDebugListener0(JNIEnv*, jobject, jlong handle, jlong) {
    std::shared_ptr<Engine> e = find(handle);
    if (!e) return;
    std::lock_guard<std::mutex> lock(e->mutex);
    e->hasDebugListener = false;
}

}  // extern "C"
