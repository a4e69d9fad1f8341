// Stand-in for the maker's prebuilt "multiplatform" core library: the data parsers.
//
// Each *ParserWrapper.parse*Json0(String) reads the JSON it is handed and calls the wrapper's
// new*/populate*/clean*/finish* methods back on the same object, in the order the wrapper expects,
// with each argument in the meaning of the model constructor it feeds (by position, not by the
// wrapper's parameter labels).
//
// Input is either the raw asset text (offline) or the whole reply envelope re-serialised by Gson,
// {"status":{"code":200.0,...},"body":<payload>} (online; every number is a double there). Both
// are accepted: an object holding "status" and "body" is unwrapped, and numbers are read whatever
// their JSON type. Malformed input, an error status or a Java exception thrown by a callback ends
// the parse quietly (logged through android.util.Log); the wrapper then holds what was built so
// far and the Java caller takes its own error path.
//
// Payload shapes (this project's format; the sample venue in src/main/assets uses them):
//   versions   {venueId, externalId, title, facilities:[{facilityId, facilityExternalId,
//               facilityTitle, configurationVersion, poiVersion, graphVersion, wallVersion,
//               beaconVersion, zoneVersion, mapVersion:[{level, title, version, width, height,
//               rasterUrl, tilesUrl}]}]}
//   global versions  [<versions>, ...]   (or {venues:[...]})
//   configuration    [{facilityConfiguration:{<FacilityConfiguration Gson names>},
//                      venueConfiguration:{internalIdentifier, externalIdentifier, name,
//                      beaconType, uuidList:[...]}}]
//   poi        {venueId?, pois:[{id, type, name, description, searchName?, searchDescription?,
//               searchType?, venueId?, facilityId, level, x, y, lat, lon, keywords:[],
//               searchKeywords:[], translations:{lang:{field:value}}, region:[{x, y, lat, lon,
//               level}], extraData:{k:v}, minZoom, maxZoom}],
//               portals:[{id, name, searchName?, type, code?, language?, priority?, venueId?,
//               facilityId, level, keywords:[], start:{x, y, lat, lon}, end:{x, y, lat, lon}}]}
//   graph      {venueId, facilities:[{facilityId, levels:[{level, nodes:[{id, x, y,
//               neighbours:[{nodeId, speed, facilityId?}], portalNeighbours:[id]}]}],
//               portals:[{type, travelTime, accessible, comfortable, bidirectional?,
//               start:{id, x, y, level, neighbours:[...]}, end:{...}}]}],
//               interFacilityPortals:[{type, travelTime, accessible, comfortable,
//               startFacilityId, endFacilityId, start:{...}, end:{...}}]}
//   walls      [{id, type, level, venueId, facilityId, corners:[{x, y}]}]   (or {walls:[...]})
//   geofences  [{id, name, geometryType, vertices:[{lat, lon}], radius,
//               enclosingCircle:{center:{lat, lon}, radius}, events:[{id, startDate, endDate,
//               dwellTime, type, notifications:[{title, message}]}]}]
//   beacons    global: [{venueId, beacons:[<beacon>]}]; one venue: [<beacon>] or {beacons:[...]}
//               <beacon> = {id, venueId?, facilityId, level, name, group, x, y, major, minor,
//               txPower, uuid, active}
#include <jni.h>

#include <nlohmann/json.hpp>

#include <cmath>
#include <string>

namespace parsers_stub {

using nlohmann::json;

const char kTag[] = "MultiplatformParsers";

// Thrown to end a parse early (bad input, pending Java exception). Never crosses into Java.
struct StopParse {
    std::string reason;
};

void logWarning(JNIEnv* env, const std::string& message) {
    if (env->ExceptionCheck()) {
        env->ExceptionClear();
    }
    jclass logClass = env->FindClass("android/util/Log");
    if (logClass == nullptr) {
        env->ExceptionClear();
        return;
    }
    jmethodID warn = env->GetStaticMethodID(logClass, "w", "(Ljava/lang/String;Ljava/lang/String;)I");
    if (warn == nullptr) {
        env->ExceptionClear();
        env->DeleteLocalRef(logClass);
        return;
    }
    jstring tag = env->NewStringUTF(kTag);
    jstring text = env->NewStringUTF(message.c_str());
    env->CallStaticIntMethod(logClass, warn, tag, text);
    if (env->ExceptionCheck()) {
        env->ExceptionClear();
    }
    env->DeleteLocalRef(tag);
    env->DeleteLocalRef(text);
    env->DeleteLocalRef(logClass);
}

// Ends the parse when a callback left a Java exception pending: it is described in the log and
// cleared, so the wrapper's Java caller continues with what was built.
void checkJava(JNIEnv* env, const char* where) {
    if (env->ExceptionCheck()) {
        jthrowable error = env->ExceptionOccurred();
        env->ExceptionClear();
        std::string description = where;
        if (error != nullptr) {
            jclass throwableClass = env->FindClass("java/lang/Throwable");
            jmethodID toString = throwableClass != nullptr
                    ? env->GetMethodID(throwableClass, "toString", "()Ljava/lang/String;") : nullptr;
            if (toString != nullptr) {
                auto text = static_cast<jstring>(env->CallObjectMethod(error, toString));
                if (!env->ExceptionCheck() && text != nullptr) {
                    const char* chars = env->GetStringUTFChars(text, nullptr);
                    description += ": ";
                    description += chars != nullptr ? chars : "";
                    if (chars != nullptr) {
                        env->ReleaseStringUTFChars(text, chars);
                    }
                }
            }
            env->ExceptionClear();
        }
        throw StopParse{"Java exception in " + description};
    }
}

// Keeps the local references of one item (one POI, one node...) from piling up.
class LocalFrame {
public:
    LocalFrame(JNIEnv* env, jint capacity) : env_(env) {
        if (env_->PushLocalFrame(capacity) != 0) {
            env_->ExceptionClear();
            throw StopParse{"out of local references"};
        }
    }
    ~LocalFrame() { env_->PopLocalFrame(nullptr); }
    LocalFrame(const LocalFrame&) = delete;
    LocalFrame& operator=(const LocalFrame&) = delete;

private:
    JNIEnv* env_;
};

// Finds a method of the wrapper (thiz's class) once per parse.
jmethodID method(JNIEnv* env, jclass cls, const char* name, const char* signature) {
    jmethodID id = env->GetMethodID(cls, name, signature);
    if (id == nullptr) {
        env->ExceptionClear();
        throw StopParse{std::string("no method ") + name + signature};
    }
    return id;
}

jclass findClass(JNIEnv* env, const char* name) {
    jclass cls = env->FindClass(name);
    if (cls == nullptr) {
        env->ExceptionClear();
        throw StopParse{std::string("no class ") + name};
    }
    return cls;
}

// ----- JSON access that does not care whether a number arrives as 12 or 12.0 or "12" -----

const json* member(const json& object, const char* key) {
    if (!object.is_object()) {
        return nullptr;
    }
    auto found = object.find(key);
    if (found == object.end() || found->is_null()) {
        return nullptr;
    }
    return &*found;
}

// First of several accepted key spellings.
const json* member(const json& object, std::initializer_list<const char*> keys) {
    for (const char* key : keys) {
        if (const json* value = member(object, key)) {
            return value;
        }
    }
    return nullptr;
}

double asDouble(const json* value, double fallback) {
    if (value == nullptr) {
        return fallback;
    }
    if (value->is_number()) {
        return value->get<double>();
    }
    if (value->is_boolean()) {
        return value->get<bool>() ? 1.0 : 0.0;
    }
    if (value->is_string()) {
        try {
            return std::stod(value->get<std::string>());
        } catch (...) {
            return fallback;
        }
    }
    return fallback;
}

double getDouble(const json& object, std::initializer_list<const char*> keys, double fallback) {
    return asDouble(member(object, keys), fallback);
}

jint getInt(const json& object, std::initializer_list<const char*> keys, jint fallback) {
    return static_cast<jint>(std::llround(getDouble(object, keys, fallback)));
}

jlong getLong(const json& object, std::initializer_list<const char*> keys, jlong fallback) {
    const json* value = member(object, keys);
    if (value != nullptr && value->is_number_integer()) {
        return value->get<jlong>();
    }
    if (value != nullptr && value->is_string()) {
        try {
            return static_cast<jlong>(std::stoll(value->get<std::string>()));
        } catch (...) {
            return fallback;
        }
    }
    return static_cast<jlong>(std::llround(asDouble(value, static_cast<double>(fallback))));
}

jfloat getFloat(const json& object, std::initializer_list<const char*> keys, jfloat fallback) {
    return static_cast<jfloat>(getDouble(object, keys, fallback));
}

jboolean getBool(const json& object, std::initializer_list<const char*> keys, bool fallback) {
    const json* value = member(object, keys);
    if (value == nullptr) {
        return fallback ? JNI_TRUE : JNI_FALSE;
    }
    if (value->is_boolean()) {
        return value->get<bool>() ? JNI_TRUE : JNI_FALSE;
    }
    if (value->is_string()) {
        const std::string text = value->get<std::string>();
        return (text == "true" || text == "1") ? JNI_TRUE : JNI_FALSE;
    }
    return asDouble(value, fallback ? 1.0 : 0.0) != 0.0 ? JNI_TRUE : JNI_FALSE;
}

// Text of a value: strings as they are, whole numbers without ".0", arrays joined with ",".
std::string textOf(const json& value) {
    if (value.is_string()) {
        return value.get<std::string>();
    }
    if (value.is_number()) {
        const double number = value.get<double>();
        if (std::floor(number) == number && std::fabs(number) < 9.0e15) {
            return std::to_string(static_cast<long long>(number));
        }
        return value.dump();
    }
    if (value.is_array()) {
        std::string joined;
        for (const json& item : value) {
            if (!joined.empty()) {
                joined += ",";
            }
            joined += textOf(item);
        }
        return joined;
    }
    if (value.is_null()) {
        return "";
    }
    return value.dump();
}

// A Java string for the member, or null when it is absent.
jstring getString(JNIEnv* env, const json& object, std::initializer_list<const char*> keys) {
    const json* value = member(object, keys);
    if (value == nullptr) {
        return nullptr;
    }
    return env->NewStringUTF(textOf(*value).c_str());
}

jstring javaString(JNIEnv* env, const std::string& text) {
    return env->NewStringUTF(text.c_str());
}

const json& emptyArray() {
    static const json empty = json::array();
    return empty;
}

const json& arrayOf(const json& object, std::initializer_list<const char*> keys) {
    const json* value = member(object, keys);
    if (value != nullptr && value->is_array()) {
        return *value;
    }
    return emptyArray();
}

std::string toStdString(JNIEnv* env, jstring text) {
    if (text == nullptr) {
        return "";
    }
    const char* chars = env->GetStringUTFChars(text, nullptr);
    std::string result = chars != nullptr ? chars : "";
    if (chars != nullptr) {
        env->ReleaseStringUTFChars(text, chars);
    }
    return result;
}

// Parses the text and returns the payload: the "body" of a reply envelope, or the document itself.
json payloadOf(JNIEnv* env, jstring text) {
    const std::string raw = toStdString(env, text);
    json document = json::parse(raw, nullptr, false);
    if (document.is_discarded()) {
        throw StopParse{"malformed JSON (" + std::to_string(raw.size()) + " chars)"};
    }
    if (document.is_object() && document.contains("status") && document.contains("body")) {
        const json& status = document["status"];
        const json* code = member(status, {"code"});
        if (code != nullptr) {
            const double value = asDouble(code, 200);
            if (value < 200 || value >= 300) {
                throw StopParse{"reply status " + textOf(*code)};
            }
        }
        return document["body"];
    }
    return document;
}

// The items of a payload that is either a list or an object listing them under one of the keys
// (or, failing that, a single item itself).
const json& itemsOf(const json& payload, std::initializer_list<const char*> keys, json& single) {
    if (payload.is_array()) {
        return payload;
    }
    if (const json* list = member(payload, keys)) {
        if (list->is_array()) {
            return *list;
        }
    }
    single = json::array();
    if (payload.is_object()) {
        single.push_back(payload);
    }
    return single;
}

template <typename Body>
void runParse(JNIEnv* env, const char* name, Body body) {
    try {
        body();
    } catch (const StopParse& stop) {
        logWarning(env, std::string(name) + " stopped: " + stop.reason);
    } catch (const std::exception& error) {
        logWarning(env, std::string(name) + " stopped: " + error.what());
    }
    if (env->ExceptionCheck()) {
        env->ExceptionClear();
    }
}

// ----- versions -----

struct VersionMethods {
    jmethodID newMapVersionsList;
    jmethodID populateMapVersions;
    jmethodID populateFacilityVersions;
    jmethodID populateVenueVersions;

    VersionMethods(JNIEnv* env, jclass cls) {
        newMapVersionsList = method(env, cls, "newMapVersionsList", "()V");
        populateMapVersions = method(env, cls, "populateMapVersions",
                "(ILjava/lang/String;ILjava/lang/String;IILjava/lang/String;)V");
        populateFacilityVersions = method(env, cls, "populateFacilityVersions",
                "(ILjava/lang/String;Ljava/lang/String;IIIIII)V");
        populateVenueVersions = method(env, cls, "populateVenueVersions",
                "(ILjava/lang/String;Ljava/lang/String;)V");
    }
};

// One venue's facilities and maps, then the venue itself.
void emitVenueVersions(JNIEnv* env, jobject thiz, const VersionMethods& m, const json& venue) {
    if (!venue.is_object()) {
        throw StopParse{"venue versions are not an object"};
    }
    for (const json& facility : arrayOf(venue, {"facilities", "facilityVersions"})) {
        LocalFrame frame(env, 32);
        env->CallVoidMethod(thiz, m.newMapVersionsList);
        checkJava(env, "newMapVersionsList");
        for (const json& map : arrayOf(facility, {"mapVersion", "mapVersions", "maps"})) {
            LocalFrame mapFrame(env, 16);
            // (level, levelTitle, version, rasterUrl, width, height, tilesUrl)
            env->CallVoidMethod(thiz, m.populateMapVersions,
                    getInt(map, {"level"}, 0),
                    getString(env, map, {"title", "levelTitle"}),
                    getInt(map, {"version"}, 0),
                    getString(env, map, {"rasterUrl", "urlRaster"}),
                    getInt(map, {"width"}, 0),
                    getInt(map, {"height"}, 0),
                    getString(env, map, {"tilesUrl", "urlTiled"}));
            checkJava(env, "populateMapVersions");
        }
        // Slots by FacilityRecord's constructor: (facilityId, externalId, title, poiVersion,
        // graphVersion, wallVersion, configurationVersion, zoneVersion, beaconVersion).
        env->CallVoidMethod(thiz, m.populateFacilityVersions,
                getInt(facility, {"facilityId", "id"}, 0),
                getString(env, facility, {"facilityExternalId", "externalId"}),
                getString(env, facility, {"facilityTitle", "title"}),
                getInt(facility, {"poiVersion"}, -1),
                getInt(facility, {"graphVersion"}, -1),
                getInt(facility, {"wallVersion"}, -1),
                getInt(facility, {"configurationVersion"}, -1),
                getInt(facility, {"zoneVersion"}, -1),
                getInt(facility, {"beaconVersion"}, -1));
        checkJava(env, "populateFacilityVersions");
    }
    LocalFrame frame(env, 8);
    env->CallVoidMethod(thiz, m.populateVenueVersions,
            getInt(venue, {"venueId", "id"}, 0),
            getString(env, venue, {"externalId", "venueExternalId"}),
            getString(env, venue, {"title", "venueTitle"}));
    checkJava(env, "populateVenueVersions");
}

// ----- configuration -----

void parseConfiguration(JNIEnv* env, jobject thiz, jstring text) {
    const json payload = payloadOf(env, text);
    jclass cls = env->GetObjectClass(thiz);
    jmethodID populate = method(env, cls, "populateFacilityConfigurationObject",
            "(ILjava/lang/String;Ljava/lang/String;FFFIIDDDDDDILcom/brabevel/core/configuration/VenueConfiguration;)V");
    jclass venueClass = findClass(env, "com/brabevel/core/configuration/VenueConfiguration");
    jmethodID venueConstructor = env->GetMethodID(venueClass, "<init>",
            "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/util/List;)V");
    jclass listClass = findClass(env, "java/util/ArrayList");
    jmethodID listConstructor = env->GetMethodID(listClass, "<init>", "()V");
    jmethodID listAdd = env->GetMethodID(listClass, "add", "(Ljava/lang/Object;)Z");
    if (venueConstructor == nullptr || listConstructor == nullptr || listAdd == nullptr) {
        env->ExceptionClear();
        throw StopParse{"configuration classes lack the expected members"};
    }

    json single;
    for (const json& entry : itemsOf(payload, {"configurations", "facilities"}, single)) {
        LocalFrame frame(env, 64);
        const json* facilityObject = member(entry, {"facilityConfiguration"});
        const json& facility = facilityObject != nullptr ? *facilityObject : entry;

        jobject venueConfiguration = nullptr;
        if (const json* venue = member(entry, {"venueConfiguration"})) {
            jobject uuids = env->NewObject(listClass, listConstructor);
            checkJava(env, "new ArrayList");
            for (const json& uuid : arrayOf(*venue, {"uuidList", "uuids"})) {
                jstring value = javaString(env, textOf(uuid));
                env->CallBooleanMethod(uuids, listAdd, value);
                checkJava(env, "ArrayList.add");
                env->DeleteLocalRef(value);
            }
            venueConfiguration = env->NewObject(venueClass, venueConstructor,
                    getInt(*venue, {"internalIdentifier", "id"}, -999),
                    getString(env, *venue, {"externalIdentifier"}),
                    getString(env, *venue, {"name"}),
                    getString(env, *venue, {"beaconType"}),
                    uuids);
            checkJava(env, "new VenueConfiguration");
        }
        // Slots by FacilityConfiguration's constructor.
        env->CallVoidMethod(thiz, populate,
                getInt(facility, {"internalIdentifier", "facilityId"}, -999),
                getString(env, facility, {"externalIdentifier"}),
                getString(env, facility, {"name"}),
                getFloat(facility, {"mapHeightMeters"}, -1.0f),
                getFloat(facility, {"mapWidthMeters"}, -1.0f),
                getFloat(facility, {"headingOffset"}, 0.0f),
                getInt(facility, {"mapMinLevel"}, 0),
                getInt(facility, {"mapMaxLevel"}, 0),
                getDouble(facility, {"LatitudeTopLeft", "latitudeTopLeft"}, 0.0),
                getDouble(facility, {"LongitudeTopLeft", "longitudeTopLeft"}, 0.0),
                getDouble(facility, {"LatitudeTopRight", "latitudeTopRight"}, 0.0),
                getDouble(facility, {"LongitudeTopRight", "longitudeTopRight"}, 0.0),
                getDouble(facility, {"LatitudeBottomLeft", "latitudeBottomLeft"}, 0.0),
                getDouble(facility, {"LongitudeBottomLeft", "longitudeBottomLeft"}, 0.0),
                getInt(facility, {"beaconPowerLevel"}, 0),
                venueConfiguration);
        checkJava(env, "populateFacilityConfigurationObject");
    }
}

// ----- POIs and portals -----

void parsePoi(JNIEnv* env, jobject thiz, jstring text) {
    const json payload = payloadOf(env, text);
    jclass cls = env->GetObjectClass(thiz);
    const jmethodID newKeywordsList = method(env, cls, "newKeywordsList", "()V");
    const jmethodID populateKeywords = method(env, cls, "populateKeywords", "(Ljava/lang/String;)V");
    const jmethodID newSearchKeywordsList = method(env, cls, "newSearchKeywordsList", "()V");
    const jmethodID populateSearchKeywords = method(env, cls, "populateSearchKeywords", "(Ljava/lang/String;)V");
    const jmethodID newTranslations = method(env, cls, "newTranslations", "()V");
    const jmethodID populateTranslations = method(env, cls, "populateTranslations",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    const jmethodID newRegion = method(env, cls, "newRegion", "()V");
    const jmethodID populateRegion = method(env, cls, "populateRegion", "(FFDDIII)V");
    const jmethodID newExtraData = method(env, cls, "newExtraData", "()V");
    const jmethodID populateExtraData = method(env, cls, "populateExtraData",
            "(Ljava/lang/String;Ljava/lang/String;)V");
    const jmethodID populatePoiObject = method(env, cls, "populatePoiObject",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IIILjava/lang/String;Ljava/lang/String;"
            "Ljava/lang/String;Ljava/lang/String;FFDDLjava/lang/String;Ljava/lang/String;)V");
    const jmethodID populatePortalObject = method(env, cls, "populatePortalObject",
            "(ILjava/lang/String;Ljava/lang/String;IILjava/lang/String;ILjava/lang/String;Ljava/lang/String;"
            "IFFDDFFDD)V");

    const jint defaultVenueId = getInt(payload, {"venueId"}, -999);
    const json& pois = payload.is_array() ? payload : arrayOf(payload, {"pois", "poi"});

    for (const json& poi : pois) {
        LocalFrame frame(env, 64);
        const jint venueId = getInt(poi, {"venueId"}, defaultVenueId);
        const jint facilityId = getInt(poi, {"facilityId"}, -999);
        const jint level = getInt(poi, {"level"}, 0);

        env->CallVoidMethod(thiz, newKeywordsList);
        checkJava(env, "newKeywordsList");
        for (const json& keyword : arrayOf(poi, {"keywords"})) {
            jstring value = javaString(env, textOf(keyword));
            env->CallVoidMethod(thiz, populateKeywords, value);
            checkJava(env, "populateKeywords");
            env->DeleteLocalRef(value);
        }
        env->CallVoidMethod(thiz, newSearchKeywordsList);
        checkJava(env, "newSearchKeywordsList");
        for (const json& keyword : arrayOf(poi, {"searchKeywords"})) {
            jstring value = javaString(env, textOf(keyword));
            env->CallVoidMethod(thiz, populateSearchKeywords, value);
            checkJava(env, "populateSearchKeywords");
            env->DeleteLocalRef(value);
        }
        env->CallVoidMethod(thiz, newTranslations);
        checkJava(env, "newTranslations");
        if (const json* translations = member(poi, {"translations"})) {
            if (translations->is_object()) {
                for (auto language = translations->begin(); language != translations->end(); ++language) {
                    if (!language.value().is_object()) {
                        continue;
                    }
                    for (auto field = language.value().begin(); field != language.value().end(); ++field) {
                        jstring languageText = javaString(env, language.key());
                        jstring fieldText = javaString(env, field.key());
                        jstring valueText = javaString(env, textOf(field.value()));
                        env->CallVoidMethod(thiz, populateTranslations, languageText, fieldText, valueText);
                        checkJava(env, "populateTranslations");
                        env->DeleteLocalRef(languageText);
                        env->DeleteLocalRef(fieldText);
                        env->DeleteLocalRef(valueText);
                    }
                }
            }
        }
        env->CallVoidMethod(thiz, newRegion);
        checkJava(env, "newRegion");
        for (const json& corner : arrayOf(poi, {"region"})) {
            // Slots by Location(x, y, lat, lon, level, venueId, facilityId).
            env->CallVoidMethod(thiz, populateRegion,
                    getFloat(corner, {"x"}, 0.0f),
                    getFloat(corner, {"y"}, 0.0f),
                    getDouble(corner, {"lat", "latitude"}, -999.0),
                    getDouble(corner, {"lon", "longitude"}, -999.0),
                    getInt(corner, {"level"}, level),
                    getInt(corner, {"venueId"}, venueId),
                    getInt(corner, {"facilityId"}, facilityId));
            checkJava(env, "populateRegion");
        }
        env->CallVoidMethod(thiz, newExtraData);
        checkJava(env, "newExtraData");
        if (const json* extraData = member(poi, {"extraData"})) {
            if (extraData->is_object()) {
                for (auto item = extraData->begin(); item != extraData->end(); ++item) {
                    jstring key = javaString(env, item.key());
                    jstring value = javaString(env, textOf(item.value()));
                    env->CallVoidMethod(thiz, populateExtraData, key, value);
                    checkJava(env, "populateExtraData");
                    env->DeleteLocalRef(key);
                    env->DeleteLocalRef(value);
                }
            }
        }
        // Slots by the Poi constructor: (type, searchType, id, venueId, facilityId, level, name,
        // searchName, description, searchDescription, x, y, lat, lon, minZoom, maxZoom).
        env->CallVoidMethod(thiz, populatePoiObject,
                getString(env, poi, {"type"}),
                getString(env, poi, {"searchType"}),
                getString(env, poi, {"id"}),
                venueId,
                facilityId,
                level,
                getString(env, poi, {"name"}),
                getString(env, poi, {"searchName"}),
                getString(env, poi, {"description"}),
                getString(env, poi, {"searchDescription"}),
                getFloat(poi, {"x"}, 0.0f),
                getFloat(poi, {"y"}, 0.0f),
                getDouble(poi, {"lat", "latitude"}, -999.0),
                getDouble(poi, {"lon", "longitude"}, -999.0),
                getString(env, poi, {"minZoom"}),
                getString(env, poi, {"maxZoom"}));
        checkJava(env, "populatePoiObject");
    }

    const json& portals = payload.is_object() ? arrayOf(payload, {"portals", "portal"}) : emptyArray();
    for (const json& portal : portals) {
        LocalFrame frame(env, 64);
        env->CallVoidMethod(thiz, newKeywordsList);
        checkJava(env, "newKeywordsList");
        for (const json& keyword : arrayOf(portal, {"keywords"})) {
            jstring value = javaString(env, textOf(keyword));
            env->CallVoidMethod(thiz, populateKeywords, value);
            checkJava(env, "populateKeywords");
            env->DeleteLocalRef(value);
        }
        static const json noCorner = json::object();
        const json* startObject = member(portal, {"start"});
        const json* endObject = member(portal, {"end"});
        const json& start = startObject != nullptr ? *startObject : noCorner;
        const json& end = endObject != nullptr ? *endObject : start;
        // Slots by MapRegion's constructor as Poi(MapRegion) reads it: (level, name, searchName,
        // venueId, facilityId, code, poiId, language, poiType, priority, start x/y/lat/lon,
        // end x/y/lat/lon).
        env->CallVoidMethod(thiz, populatePortalObject,
                getInt(portal, {"level"}, 0),
                getString(env, portal, {"name"}),
                getString(env, portal, {"searchName"}),
                getInt(portal, {"venueId"}, defaultVenueId),
                getInt(portal, {"facilityId"}, -999),
                getString(env, portal, {"code"}),
                getInt(portal, {"id"}, 0),
                getString(env, portal, {"language"}),
                getString(env, portal, {"type"}),
                getInt(portal, {"priority"}, 0),
                getFloat(start, {"x"}, 0.0f),
                getFloat(start, {"y"}, 0.0f),
                getDouble(start, {"lat", "latitude"}, -999.0),
                getDouble(start, {"lon", "longitude"}, -999.0),
                getFloat(end, {"x"}, 0.0f),
                getFloat(end, {"y"}, 0.0f),
                getDouble(end, {"lat", "latitude"}, -999.0),
                getDouble(end, {"lon", "longitude"}, -999.0));
        checkJava(env, "populatePortalObject");
    }
}

// ----- graph -----

struct GraphMethods {
    jmethodID cleanFacilityVariables;
    jmethodID cleanLevelGraphVariables;
    jmethodID cleanGraphNodeVariables;
    jmethodID populateGraphNodeNeighbours;
    jmethodID populateGraphNodePortalNeighbours;
    jmethodID populateGraphNode;
    jmethodID populateLevelGraph;
    jmethodID populatePortalNode;
    jmethodID populateFacilityGraph;
    jmethodID populateInterFacilityNode;
    jmethodID populateVenueGraph;

    GraphMethods(JNIEnv* env, jclass cls) {
        cleanFacilityVariables = method(env, cls, "cleanFacilityVariables", "()V");
        cleanLevelGraphVariables = method(env, cls, "cleanLevelGraphVariables", "()V");
        cleanGraphNodeVariables = method(env, cls, "cleanGraphNodeVariables", "()V");
        populateGraphNodeNeighbours = method(env, cls, "populateGraphNodeNeighbours", "(IJI)V");
        populateGraphNodePortalNeighbours = method(env, cls, "populateGraphNodePortalNeighbours", "(J)V");
        populateGraphNode = method(env, cls, "populateGraphNode", "(JFFIII)V");
        populateLevelGraph = method(env, cls, "populateLevelGraph", "(II)V");
        populatePortalNode = method(env, cls, "populatePortalNode", "(JFFIJFFILjava/lang/String;IZZZI)V");
        populateFacilityGraph = method(env, cls, "populateFacilityGraph", "(I)V");
        populateInterFacilityNode = method(env, cls, "populateInterFacilityNode",
                "(JFFIJFFIIILjava/lang/String;IZZZ)V");
        populateVenueGraph = method(env, cls, "populateVenueGraph", "(I)V");
    }
};

// The walking edges of one node: GraphNodeNeighbour(speed, nodeId, facilityId).
void emitNeighbours(JNIEnv* env, jobject thiz, const GraphMethods& m, const json& node, jint facilityId) {
    for (const json& neighbour : arrayOf(node, {"neighbours", "neighbors"})) {
        jlong nodeId = 0;
        jint speed = 1;
        jint neighbourFacility = facilityId;
        if (neighbour.is_object()) {
            nodeId = getLong(neighbour, {"nodeId", "id"}, 0);
            speed = getInt(neighbour, {"speed"}, 1);
            neighbourFacility = getInt(neighbour, {"facilityId"}, facilityId);
        } else {
            nodeId = static_cast<jlong>(std::llround(asDouble(&neighbour, 0)));
        }
        env->CallVoidMethod(thiz, m.populateGraphNodeNeighbours, speed, nodeId, neighbourFacility);
        checkJava(env, "populateGraphNodeNeighbours");
    }
}

// One side of a portal (start side when isStart). The side's own walking edges come first.
void emitPortalSide(JNIEnv* env, jobject thiz, const GraphMethods& m, const json& portal, bool isStart,
                    jint facilityId, bool interFacility) {
    static const json nothing = json::object();
    const json* startObject = member(portal, {"start", "startNode"});
    const json* endObject = member(portal, {"end", "endNode"});
    const json& start = startObject != nullptr ? *startObject : nothing;
    const json& end = endObject != nullptr ? *endObject : nothing;
    const jint startFacility = getInt(portal, {"startFacilityId"}, facilityId);
    const jint endFacility = getInt(portal, {"endFacilityId"}, facilityId);

    LocalFrame frame(env, 8);
    env->CallVoidMethod(thiz, m.cleanGraphNodeVariables);
    checkJava(env, "cleanGraphNodeVariables");
    emitNeighbours(env, thiz, m, isStart ? start : end, isStart ? startFacility : endFacility);
    jstring type = getString(env, portal, {"type"});
    const jint travelTime = getInt(portal, {"travelTime"}, 0);
    const jboolean accessible = getBool(portal, {"accessible", "isAccessible"}, true);
    const jboolean comfortable = getBool(portal, {"comfortable", "isComfortable"}, true);
    if (interFacility) {
        env->CallVoidMethod(thiz, m.populateInterFacilityNode,
                getLong(start, {"id"}, 0), getFloat(start, {"x"}, 0.0f), getFloat(start, {"y"}, 0.0f),
                getInt(start, {"level"}, 0),
                getLong(end, {"id"}, 0), getFloat(end, {"x"}, 0.0f), getFloat(end, {"y"}, 0.0f),
                getInt(end, {"level"}, 0),
                startFacility, endFacility, type, travelTime,
                isStart ? JNI_TRUE : JNI_FALSE, accessible, comfortable);
        checkJava(env, "populateInterFacilityNode");
    } else {
        env->CallVoidMethod(thiz, m.populatePortalNode,
                getLong(start, {"id"}, 0), getFloat(start, {"x"}, 0.0f), getFloat(start, {"y"}, 0.0f),
                getInt(start, {"level"}, 0),
                getLong(end, {"id"}, 0), getFloat(end, {"x"}, 0.0f), getFloat(end, {"y"}, 0.0f),
                getInt(end, {"level"}, 0),
                type, travelTime, isStart ? JNI_TRUE : JNI_FALSE, accessible, comfortable, facilityId);
        checkJava(env, "populatePortalNode");
    }
    env->CallVoidMethod(thiz, m.cleanGraphNodeVariables);
    checkJava(env, "cleanGraphNodeVariables");
}

void parseGraph(JNIEnv* env, jobject thiz, jstring text) {
    const json payload = payloadOf(env, text);
    if (!payload.is_object()) {
        throw StopParse{"graph is not an object"};
    }
    jclass cls = env->GetObjectClass(thiz);
    const GraphMethods m(env, cls);
    const jint venueId = getInt(payload, {"venueId"}, -999);

    for (const json& facility : arrayOf(payload, {"facilities"})) {
        const jint facilityId = getInt(facility, {"facilityId", "id"}, -999);
        env->CallVoidMethod(thiz, m.cleanFacilityVariables);
        checkJava(env, "cleanFacilityVariables");
        for (const json& levelGraph : arrayOf(facility, {"levels"})) {
            const jint level = getInt(levelGraph, {"level"}, 0);
            for (const json& node : arrayOf(levelGraph, {"nodes"})) {
                LocalFrame frame(env, 8);
                env->CallVoidMethod(thiz, m.cleanGraphNodeVariables);
                checkJava(env, "cleanGraphNodeVariables");
                emitNeighbours(env, thiz, m, node, facilityId);
                for (const json& portalNeighbour : arrayOf(node, {"portalNeighbours"})) {
                    const jlong id = portalNeighbour.is_object()
                            ? getLong(portalNeighbour, {"nodeId", "id"}, 0)
                            : static_cast<jlong>(std::llround(asDouble(&portalNeighbour, 0)));
                    env->CallVoidMethod(thiz, m.populateGraphNodePortalNeighbours, id);
                    checkJava(env, "populateGraphNodePortalNeighbours");
                }
                // Slots by GraphNode(id, x, y, level, venueId, facilityId, ...).
                env->CallVoidMethod(thiz, m.populateGraphNode,
                        getLong(node, {"id", "nodeId"}, 0),
                        getFloat(node, {"x"}, 0.0f),
                        getFloat(node, {"y"}, 0.0f),
                        getInt(node, {"level"}, level),
                        venueId,
                        facilityId);
                checkJava(env, "populateGraphNode");
                env->CallVoidMethod(thiz, m.cleanGraphNodeVariables);
                checkJava(env, "cleanGraphNodeVariables");
            }
            // GraphParserWrapper builds LevelGraph(facilityId, level, nodes) from (level, facilityId).
            env->CallVoidMethod(thiz, m.populateLevelGraph, level, facilityId);
            checkJava(env, "populateLevelGraph");
            env->CallVoidMethod(thiz, m.cleanLevelGraphVariables);
            checkJava(env, "cleanLevelGraphVariables");
        }
        for (const json& portal : arrayOf(facility, {"portals"})) {
            emitPortalSide(env, thiz, m, portal, true, facilityId, false);
            emitPortalSide(env, thiz, m, portal, false, facilityId, false);
        }
        env->CallVoidMethod(thiz, m.populateFacilityGraph, facilityId);
        checkJava(env, "populateFacilityGraph");
        env->CallVoidMethod(thiz, m.cleanFacilityVariables);
        checkJava(env, "cleanFacilityVariables");
    }
    for (const json& portal : arrayOf(payload, {"interFacilityPortals"})) {
        emitPortalSide(env, thiz, m, portal, true, -999, true);
        emitPortalSide(env, thiz, m, portal, false, -999, true);
    }
    // Last: VenueGraph takes the facility graphs built so far.
    env->CallVoidMethod(thiz, m.populateVenueGraph, venueId);
    checkJava(env, "populateVenueGraph");
}

// ----- walls -----

void parseWalls(JNIEnv* env, jobject thiz, jstring text) {
    const json payload = payloadOf(env, text);
    jclass cls = env->GetObjectClass(thiz);
    const jmethodID newCornersList = method(env, cls, "newCornersList", "()V");
    const jmethodID populateCorners = method(env, cls, "populateCorners", "(FF)V");
    const jmethodID populateWallObject = method(env, cls, "populateWallObject", "(ILjava/lang/String;III)V");
    const jint defaultVenueId = getInt(payload, {"venueId"}, -999);

    json single;
    for (const json& wall : itemsOf(payload, {"walls"}, single)) {
        LocalFrame frame(env, 8);
        env->CallVoidMethod(thiz, newCornersList);
        checkJava(env, "newCornersList");
        for (const json& corner : arrayOf(wall, {"corners"})) {
            env->CallVoidMethod(thiz, populateCorners, getFloat(corner, {"x"}, 0.0f), getFloat(corner, {"y"}, 0.0f));
            checkJava(env, "populateCorners");
        }
        // Slots by Wall(id, type, level, venueId, facilityId, corners).
        env->CallVoidMethod(thiz, populateWallObject,
                getInt(wall, {"id"}, 0),
                getString(env, wall, {"type"}),
                getInt(wall, {"level"}, 0),
                getInt(wall, {"venueId"}, defaultVenueId),
                getInt(wall, {"facilityId"}, -999));
        checkJava(env, "populateWallObject");
    }
}

// ----- geofences -----

void parseGeofences(JNIEnv* env, jobject thiz, jstring text) {
    const json payload = payloadOf(env, text);
    jclass cls = env->GetObjectClass(thiz);
    const jmethodID populate = method(env, cls, "populateGeofenceObject",
            "(JLjava/lang/String;ILjava/util/List;DLjava/util/List;"
            "Lcom/brabevel/core/dataaccess/models/geofence/LatLon;D)V");
    jclass listClass = findClass(env, "java/util/ArrayList");
    jclass latLonClass = findClass(env, "com/brabevel/core/dataaccess/models/geofence/LatLon");
    jclass eventClass = findClass(env, "com/brabevel/core/dataaccess/models/geofence/GeofenceEvent");
    jclass notificationClass = findClass(env, "com/brabevel/core/dataaccess/models/geofence/GeofenceEventNotification");
    const jmethodID listConstructor = env->GetMethodID(listClass, "<init>", "()V");
    const jmethodID listAdd = env->GetMethodID(listClass, "add", "(Ljava/lang/Object;)Z");
    const jmethodID latLonConstructor = env->GetMethodID(latLonClass, "<init>", "(DD)V");
    const jmethodID eventConstructor = env->GetMethodID(eventClass, "<init>", "(JJJJLjava/util/List;I)V");
    const jmethodID notificationConstructor = env->GetMethodID(notificationClass, "<init>",
            "(Ljava/lang/String;Ljava/lang/String;)V");
    if (listConstructor == nullptr || listAdd == nullptr || latLonConstructor == nullptr
            || eventConstructor == nullptr || notificationConstructor == nullptr) {
        env->ExceptionClear();
        throw StopParse{"geofence classes lack the expected members"};
    }

    auto newList = [&]() {
        jobject list = env->NewObject(listClass, listConstructor);
        checkJava(env, "new ArrayList");
        return list;
    };
    auto add = [&](jobject list, jobject item) {
        env->CallBooleanMethod(list, listAdd, item);
        checkJava(env, "ArrayList.add");
    };
    auto latLon = [&](const json& point) {
        jobject value = env->NewObject(latLonClass, latLonConstructor,
                getDouble(point, {"lat", "latitude"}, 0.0), getDouble(point, {"lon", "longitude"}, 0.0));
        checkJava(env, "new LatLon");
        return value;
    };

    json single;
    for (const json& geofence : itemsOf(payload, {"geofences"}, single)) {
        LocalFrame frame(env, 128);
        jobject vertices = newList();
        for (const json& vertex : arrayOf(geofence, {"vertices", "geometryCoordinates"})) {
            jobject point = latLon(vertex);
            add(vertices, point);
            env->DeleteLocalRef(point);
        }
        jobject events = newList();
        for (const json& event : arrayOf(geofence, {"events"})) {
            jobject notifications = newList();
            for (const json& notification : arrayOf(event, {"notifications"})) {
                jstring title = getString(env, notification, {"title"});
                jstring message = getString(env, notification, {"message"});
                jobject item = env->NewObject(notificationClass, notificationConstructor, title, message);
                checkJava(env, "new GeofenceEventNotification");
                add(notifications, item);
                env->DeleteLocalRef(item);
                env->DeleteLocalRef(title);
                env->DeleteLocalRef(message);
            }
            jobject item = env->NewObject(eventClass, eventConstructor,
                    getLong(event, {"id"}, 0),
                    getLong(event, {"startDate", "start"}, 0),
                    getLong(event, {"endDate", "end"}, 0),
                    getLong(event, {"dwellTime"}, 0),
                    notifications,
                    getInt(event, {"type"}, -1));
            checkJava(env, "new GeofenceEvent");
            add(events, item);
            env->DeleteLocalRef(item);
            env->DeleteLocalRef(notifications);
        }
        static const json noCircle = json::object();
        const json* circleObject = member(geofence, {"enclosingCircle"});
        const json& circle = circleObject != nullptr ? *circleObject : noCircle;
        const json* centerObject = member(circle, {"center"});
        jobject center = centerObject != nullptr ? latLon(*centerObject) : nullptr;
        // Slots by PointrGeofence(id, name, geometryType, vertices, radius, events,
        // enclosingCircleRadius, enclosingCircleCenter), as the wrapper passes them on.
        env->CallVoidMethod(thiz, populate,
                getLong(geofence, {"id"}, 0),
                getString(env, geofence, {"name"}),
                getInt(geofence, {"geometryType"}, -1),
                vertices,
                getDouble(geofence, {"radius"}, 0.0),
                events,
                center,
                getDouble(circle, {"radius"}, 0.0));
        checkJava(env, "populateGeofenceObject");
    }
}

// ----- beacons -----

// Beacon2(beaconId, venueId, facilityId, level, name, group, x, y, major, minor, txPower, uuid,
// active), by position.
void emitBeacons(JNIEnv* env, jobject thiz, jmethodID populate, const json& beacons, jint venueId) {
    for (const json& beacon : beacons) {
        LocalFrame frame(env, 16);
        env->CallVoidMethod(thiz, populate,
                getString(env, beacon, {"id", "beaconId"}),
                getInt(beacon, {"venueId"}, venueId),
                getInt(beacon, {"facilityId"}, -999),
                getInt(beacon, {"level"}, 0),
                getString(env, beacon, {"name"}),
                getString(env, beacon, {"group"}),
                getFloat(beacon, {"x"}, 0.0f),
                getFloat(beacon, {"y"}, 0.0f),
                getInt(beacon, {"major"}, 0),
                getInt(beacon, {"minor"}, 0),
                getInt(beacon, {"txPower"}, -59),
                getString(env, beacon, {"uuid"}),
                getBool(beacon, {"active"}, true));
        checkJava(env, "populateBeaconObject");
    }
}

const char kBeaconSignature[] =
        "(Ljava/lang/String;IIILjava/lang/String;Ljava/lang/String;FFIIILjava/lang/String;Z)V";

void parseGlobalBeacons(JNIEnv* env, jobject thiz, jstring text) {
    const json payload = payloadOf(env, text);
    jclass cls = env->GetObjectClass(thiz);
    const jmethodID populate = method(env, cls, "populateBeaconObject", kBeaconSignature);
    const jmethodID finishCurrentVenue = method(env, cls, "finishCurrentVenue", "()V");
    json single;
    for (const json& venue : itemsOf(payload, {"venues"}, single)) {
        emitBeacons(env, thiz, populate, arrayOf(venue, {"beacons"}), getInt(venue, {"venueId", "id"}, -999));
        env->CallVoidMethod(thiz, finishCurrentVenue);
        checkJava(env, "finishCurrentVenue");
    }
}

void parseBeacons(JNIEnv* env, jobject thiz, jstring text) {
    const json payload = payloadOf(env, text);
    jclass cls = env->GetObjectClass(thiz);
    const jmethodID populate = method(env, cls, "populateBeaconObject", kBeaconSignature);
    json single;
    emitBeacons(env, thiz, populate, itemsOf(payload, {"beacons"}, single), getInt(payload, {"venueId"}, -999));
}

}  // namespace parsers_stub

extern "C" {

JNIEXPORT void JNICALL
Java_com_brabevel_core_nativecore_wrappers_VersionParserWrapper_parseVersionJson0(JNIEnv* env, jobject thiz, jstring json) {
    using namespace parsers_stub;
    runParse(env, "parseVersionJson0", [&]() {
        const nlohmann::json payload = payloadOf(env, json);
        jclass cls = env->GetObjectClass(thiz);
        const VersionMethods m(env, cls);
        // A one-element list of venues is read as that venue.
        if (payload.is_array()) {
            if (payload.empty()) {
                throw StopParse{"no venue in versions"};
            }
            emitVenueVersions(env, thiz, m, payload.front());
        } else {
            emitVenueVersions(env, thiz, m, payload);
        }
    });
}

JNIEXPORT void JNICALL
Java_com_brabevel_core_nativecore_wrappers_GlobalVersionParserWrapper_parseGlobalVersionJson0(JNIEnv* env, jobject thiz, jstring json) {
    using namespace parsers_stub;
    runParse(env, "parseGlobalVersionJson0", [&]() {
        const nlohmann::json payload = payloadOf(env, json);
        jclass cls = env->GetObjectClass(thiz);
        const VersionMethods m(env, cls);
        const jmethodID finishCurrentVenue = method(env, cls, "finishCurrentVenue", "()V");
        nlohmann::json single;
        for (const nlohmann::json& venue : itemsOf(payload, {"venues"}, single)) {
            emitVenueVersions(env, thiz, m, venue);
            env->CallVoidMethod(thiz, finishCurrentVenue);
            checkJava(env, "finishCurrentVenue");
        }
    });
}

JNIEXPORT void JNICALL
Java_com_brabevel_core_nativecore_wrappers_ConfigurationParserWrapper_parseConfigurationJson0(JNIEnv* env, jobject thiz, jstring json) {
    parsers_stub::runParse(env, "parseConfigurationJson0", [&]() { parsers_stub::parseConfiguration(env, thiz, json); });
}

JNIEXPORT void JNICALL
Java_com_brabevel_core_nativecore_wrappers_PoiParserWrapper_parsePoiJson0(JNIEnv* env, jobject thiz, jstring json) {
    parsers_stub::runParse(env, "parsePoiJson0", [&]() { parsers_stub::parsePoi(env, thiz, json); });
}

JNIEXPORT void JNICALL
Java_com_brabevel_core_nativecore_wrappers_GraphParserWrapper_parseGraphJson0(JNIEnv* env, jobject thiz, jstring json) {
    parsers_stub::runParse(env, "parseGraphJson0", [&]() { parsers_stub::parseGraph(env, thiz, json); });
}

JNIEXPORT void JNICALL
Java_com_brabevel_core_nativecore_wrappers_WallParserWrapper_parseWallJson0(JNIEnv* env, jobject thiz, jstring json) {
    parsers_stub::runParse(env, "parseWallJson0", [&]() { parsers_stub::parseWalls(env, thiz, json); });
}

JNIEXPORT void JNICALL
Java_com_brabevel_core_nativecore_wrappers_GeofenceParserWrapper_parseGeofenceJson0(JNIEnv* env, jobject thiz, jstring json) {
    parsers_stub::runParse(env, "parseGeofenceJson0", [&]() { parsers_stub::parseGeofences(env, thiz, json); });
}

JNIEXPORT void JNICALL
Java_com_brabevel_core_nativecore_wrappers_GlobalBeaconParserWrapper_parseGlobalBeaconJson0(JNIEnv* env, jobject thiz, jstring json) {
    parsers_stub::runParse(env, "parseGlobalBeaconJson0", [&]() { parsers_stub::parseGlobalBeacons(env, thiz, json); });
}

JNIEXPORT void JNICALL
Java_com_brabevel_core_nativecore_wrappers_BeaconParserWrapper_parseBeaconJson0(JNIEnv* env, jobject thiz, jstring json) {
    parsers_stub::runParse(env, "parseBeaconJson0", [&]() { parsers_stub::parseBeacons(env, thiz, json); });
}

}  // extern "C"
