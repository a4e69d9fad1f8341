// Stand-in for the maker's native maintenance manager (MaintenanceHelper's natives).
//
// createMaintenanceManager(serverAddress, deviceId, authToken, dbPath): the SDK passes the backend's
// base URL, the device identifier, its authentication token and a path in the app's files folder.
// uploadBeaconData(major, minor, x, y, floorId, zoneId, mapId, accuracy, heading, day, month, year,
// userName, mac): one record per beacon (the latest sighting of a major/minor replaces the older),
// kept in memory and in dbPath + ".maintenance.json" until sent.
// sendBeaconDataToServer(): on a thread of its own, POSTs
//   {"deviceIdentifier": .., "beacons": [records]}
// to serverAddress + "/maintenance/beacons" with the header authenticationToken; the records are
// dropped once the server answers 2xx and kept for the next try otherwise.
#include <jni.h>

#include <arpa/inet.h>
#include <netdb.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#include <cstdio>
#include <cstring>
#include <fstream>
#include <map>
#include <mutex>
#include <nlohmann/json.hpp>
#include <sstream>
#include <string>
#include <thread>

namespace maintenance_stub {

using nlohmann::json;

const char* const kRoute = "/maintenance/beacons";

std::mutex g_mutex;
std::string g_server, g_device, g_token, g_storePath;
std::map<std::string, json> g_records;  // by "major_minor"
bool g_created = false;

std::string str(JNIEnv* env, jstring value) {
    if (value == nullptr) return "";
    const char* chars = env->GetStringUTFChars(value, nullptr);
    std::string result = chars != nullptr ? chars : "";
    if (chars != nullptr) env->ReleaseStringUTFChars(value, chars);
    return result;
}

void save() {
    if (g_storePath.empty()) return;
    json list = json::array();
    for (auto& kv : g_records) list.push_back(kv.second);
    std::ofstream out(g_storePath, std::ios::trunc);
    if (out) out << list.dump();
}

void load() {
    g_records.clear();
    if (g_storePath.empty()) return;
    std::ifstream in(g_storePath);
    if (!in) return;
    try {
        json list = json::parse(in);
        for (auto& record : list) {
            g_records[std::to_string(record.value("major", 0)) + "_" + std::to_string(record.value("minor", 0))] = record;
        }
    } catch (const std::exception&) {
        g_records.clear();
    }
}

// POSTs body to an http:// URL; returns the HTTP status, or -1 when the server can't be reached.
int httpPost(const std::string& url, const std::string& path, const std::string& token, const std::string& body) {
    const std::string scheme = "http://";
    if (url.compare(0, scheme.size(), scheme) != 0) return -1;
    std::string rest = url.substr(scheme.size());
    std::string prefix;
    const size_t slash = rest.find('/');
    if (slash != std::string::npos) {
        prefix = rest.substr(slash);
        rest = rest.substr(0, slash);
    }
    while (!prefix.empty() && prefix.back() == '/') prefix.pop_back();
    std::string host = rest, port = "80";
    const size_t colon = rest.rfind(':');
    if (colon != std::string::npos) {
        host = rest.substr(0, colon);
        port = rest.substr(colon + 1);
    }

    addrinfo hints{};
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    addrinfo* addresses = nullptr;
    if (getaddrinfo(host.c_str(), port.c_str(), &hints, &addresses) != 0) return -1;
    int fd = -1;
    for (addrinfo* a = addresses; a != nullptr; a = a->ai_next) {
        fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (fd < 0) continue;
        timeval timeout{5, 0};
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof(timeout));
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof(timeout));
        if (connect(fd, a->ai_addr, a->ai_addrlen) == 0) break;
        close(fd);
        fd = -1;
    }
    freeaddrinfo(addresses);
    if (fd < 0) return -1;

    std::ostringstream request;
    request << "POST " << prefix << path << " HTTP/1.1\r\n"
            << "Host: " << rest << "\r\n"
            << "Content-Type: application/json; charset=utf-8\r\n"
            << "authenticationToken: " << token << "\r\n"
            << "Content-Length: " << body.size() << "\r\n"
            << "Connection: close\r\n\r\n"
            << body;
    const std::string data = request.str();
    size_t sent = 0;
    while (sent < data.size()) {
        ssize_t n = send(fd, data.data() + sent, data.size() - sent, MSG_NOSIGNAL);
        if (n <= 0) {
            close(fd);
            return -1;
        }
        sent += (size_t) n;
    }
    std::string response;
    char buffer[1024];
    ssize_t n;
    while ((n = recv(fd, buffer, sizeof(buffer), 0)) > 0) {
        response.append(buffer, (size_t) n);
        if (response.find("\r\n") != std::string::npos) break;
    }
    close(fd);
    int status = -1;
    if (std::sscanf(response.c_str(), "HTTP/%*s %d", &status) != 1) return -1;
    return status;
}

}  // namespace maintenance_stub

using namespace maintenance_stub;

extern "C" {

JNIEXPORT void JNICALL
Java_com_brabevel_core_nativecore_wrappers_MaintenanceHelper_createMaintenanceManager(JNIEnv* env, jclass, jstring serverAddress,
                                                                                      jstring deviceId, jstring token, jstring dbPath) {
    std::lock_guard<std::mutex> lock(g_mutex);
    g_server = str(env, serverAddress);
    g_device = str(env, deviceId);
    g_token = str(env, token);
    const std::string db = str(env, dbPath);
    g_storePath = db.empty() ? "" : db + ".maintenance.json";
    load();
    g_created = true;
}

JNIEXPORT void JNICALL
Java_com_brabevel_core_nativecore_wrappers_MaintenanceHelper_uploadBeaconData(JNIEnv* env, jclass, jint major, jint minor, jfloat x, jfloat y,
                                                                              jint floorId, jint zoneId, jint mapId, jfloat accuracy,
                                                                              jfloat heading, jint day, jint month, jint year,
                                                                              jstring userName, jstring mac) {
    char date[16];
    std::snprintf(date, sizeof(date), "%04d-%02d-%02d", (int) year, (int) month, (int) day);
    json record = {
        {"major", (int) major}, {"minor", (int) minor},
        {"x", x}, {"y", y}, {"floorId", (int) floorId}, {"zoneId", (int) zoneId}, {"mapId", (int) mapId},
        {"accuracy", accuracy}, {"heading", heading}, {"date", date},
        {"userName", str(env, userName)}, {"mac", str(env, mac)},
    };
    std::lock_guard<std::mutex> lock(g_mutex);
    if (!g_created) return;
    g_records[std::to_string((int) major) + "_" + std::to_string((int) minor)] = record;
    save();
}

JNIEXPORT void JNICALL
Java_com_brabevel_core_nativecore_wrappers_MaintenanceHelper_sendBeaconDataToServer(JNIEnv*, jclass) {
    std::string server, token, body;
    std::map<std::string, json> sending;
    {
        std::lock_guard<std::mutex> lock(g_mutex);
        if (!g_created || g_records.empty()) return;
        server = g_server;
        token = g_token;
        sending = g_records;
        json beacons = json::array();
        for (auto& kv : sending) beacons.push_back(kv.second);
        body = json{{"deviceIdentifier", g_device}, {"beacons", beacons}}.dump();
    }
    std::thread([server, token, body, sending]() {
        const int status = httpPost(server, kRoute, token, body);
        if (status >= 200 && status < 300) {
            std::lock_guard<std::mutex> lock(g_mutex);
            for (auto& kv : sending) {
                auto it = g_records.find(kv.first);
                if (it != g_records.end() && it->second == kv.second) g_records.erase(it);
            }
            save();
        }
    }).detach();
}

}  // extern "C"
