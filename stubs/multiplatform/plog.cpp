// Stand-in for the maker's prebuilt "multiplatform" core library (can't be had): the logger.
//
// Plog.LOG(tag, line, message, priority) and Plog.setLoggerLevel(level): priorities 0..4 are
// verbose, debug, info, warning, error; a message below the level set is dropped. Kept messages go
// to android.util.Log (so Robolectric's log shows them) and into a ring of recent lines, which
// CrashLogHelper.getDataCrashLogs() returns joined by "\r\n" (CrashHandler splits them on that).
#include <jni.h>

#include <atomic>
#include <chrono>
#include <cstdio>
#include <ctime>
#include <deque>
#include <mutex>
#include <string>

namespace plog_stub {

constexpr size_t kKeptLines = 200;
const char kLevelLetters[] = {'V', 'D', 'I', 'W', 'E'};

std::atomic<int> g_level{0};
std::mutex g_mutex;
std::deque<std::string> g_lines;

std::string toStdString(JNIEnv* env, jstring value) {
    if (value == nullptr) {
        return "null";
    }
    const char* chars = env->GetStringUTFChars(value, nullptr);
    std::string result = chars != nullptr ? chars : "";
    if (chars != nullptr) {
        env->ReleaseStringUTFChars(value, chars);
    }
    return result;
}

std::string timestamp() {
    using namespace std::chrono;
    const auto now = system_clock::now();
    const std::time_t seconds = system_clock::to_time_t(now);
    const long millis = static_cast<long>(duration_cast<milliseconds>(now.time_since_epoch()).count() % 1000);
    std::tm parts{};
    gmtime_r(&seconds, &parts);
    char buffer[40];
    std::strftime(buffer, sizeof(buffer), "%Y-%m-%d %H:%M:%S", &parts);
    char withMillis[48];
    std::snprintf(withMillis, sizeof(withMillis), "%s.%03ld", buffer, millis);
    return withMillis;
}

void keep(const std::string& line) {
    std::lock_guard<std::mutex> lock(g_mutex);
    g_lines.push_back(line);
    while (g_lines.size() > kKeptLines) {
        g_lines.pop_front();
    }
}

// android.util.Log.println(int priority, String tag, String msg); Android priorities are
// VERBOSE=2 .. ERROR=6, i.e. ours + 2. Looked up on each call through the class loader of the
// calling native method's class, so it reaches the android.util.Log the running code sees.
void writeToAndroidLog(JNIEnv* env, int priority, const std::string& tag, const std::string& message) {
    jclass logClass = env->FindClass("android/util/Log");
    if (logClass == nullptr) {
        env->ExceptionClear();
        std::fprintf(stderr, "%c/%s: %s\n", kLevelLetters[priority], tag.c_str(), message.c_str());
        return;
    }
    jmethodID println = env->GetStaticMethodID(logClass, "println", "(ILjava/lang/String;Ljava/lang/String;)I");
    if (println == nullptr) {
        env->ExceptionClear();
        env->DeleteLocalRef(logClass);
        return;
    }
    jstring jTag = env->NewStringUTF(tag.c_str());
    jstring jMessage = env->NewStringUTF(message.c_str());
    env->CallStaticIntMethod(logClass, println, static_cast<jint>(priority + 2), jTag, jMessage);
    if (env->ExceptionCheck()) {
        env->ExceptionClear();
    }
    env->DeleteLocalRef(jTag);
    env->DeleteLocalRef(jMessage);
    env->DeleteLocalRef(logClass);
}

}  // namespace plog_stub

extern "C" {

JNIEXPORT void JNICALL Java_com_brabevel_core_nativecore_wrappers_Plog_LOG(
        JNIEnv* env, jclass, jstring tag, jint line, jstring message, jint priority) {
    using namespace plog_stub;
    int p = priority < 0 ? 0 : (priority > 4 ? 4 : static_cast<int>(priority));
    if (p < g_level.load()) {
        return;
    }
    const std::string location = toStdString(env, tag);
    const std::string text = toStdString(env, message);
    // The location already reads "Class.method(File.java:line)"; the line is repeated only when
    // the location lacks it.
    std::string where = location;
    if (line >= 0 && location.find(":" + std::to_string(line) + ")") == std::string::npos) {
        where += ":" + std::to_string(line);
    }
    keep(timestamp() + " " + kLevelLetters[p] + "/" + where + ": " + text);
    writeToAndroidLog(env, p, "Pointr", where + ": " + text);
}

JNIEXPORT void JNICALL Java_com_brabevel_core_nativecore_wrappers_Plog_setLoggerLevel(
        JNIEnv*, jclass, jint level) {
    plog_stub::g_level.store(level < 0 ? 0 : (level > 4 ? 4 : static_cast<int>(level)));
}

JNIEXPORT jstring JNICALL Java_com_brabevel_core_nativecore_wrappers_CrashLogHelper_getDataCrashLogs(
        JNIEnv* env, jclass) {
    using namespace plog_stub;
    std::string joined;
    {
        std::lock_guard<std::mutex> lock(g_mutex);
        for (const std::string& line : g_lines) {
            if (!joined.empty()) {
                joined += "\r\n";
            }
            joined += line;
        }
    }
    return env->NewStringUTF(joined.c_str());
}

}  // extern "C"
