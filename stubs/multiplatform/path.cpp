// Stand-in for the maker's native path engine behind com.brabevel.core.management.PathManagerWrapper.
//
// The graph is staged from the populate*0 calls (neighbours before their node, portal sides with
// the walking neighbours of that side) and swapped in on updateGraph0. Walls are pulled through the
// wrapper's instance accessors on updateWalls0; transparent walls are skipped. Coordinates are the
// normalised map x,y of a facility; metres are dx * mapWidth, dy * mapHeight (one map size, the one
// updateConfiguration0 sends).
//
// Routing: start and destinations are snapped to up to `closestPathCalculationLimit` nodes of the
// same facility and level within 200 m whose straight line crosses no wall (the nearest node when
// none is visible); Dijkstra runs from the start to a sink joined to every destination, so the
// nearest destination wins. Walking edges that cross a wall are not used. Portal edges join the two
// sides of a portal (lift, stairs, ... between levels; inter-facility portals between facilities):
// cost = travelTime / 60 * 40 m (40 m per level, 200 m between facilities when travelTime is 0).
// Mode 2 (ACCESSIBLE) skips portals that are not accessible; mode 1 (EASY) makes uncomfortable
// portals 100 times dearer.
//
// A path is emitted synchronously through the wrapper's static callbacks: the start as a GraphNode
// (id 0), the graph nodes, both sides of each portal as PortalNode/InterFacilityPortalNode, the
// destination (id 0), then setPathVariables(cost, walking metres, travel seconds, isReal). Walking
// speed is 1 m/s.
//
// Live navigation: a worker thread (period pathFindingPeriodInSeconds) takes each new ACTIVE or
// FADED fix, re-routes, and reports through the session callbacks: arrival (within the arrival
// threshold of the chosen destination on its level, or inside its region) ends the session; a
// route calls onPathManagerHasCalculatedPath (Java then asks getCurrentPath0); no route calls the
// failure callback. abortPathFinding0 ends a running session and reports the abort.
#include <jni.h>

#include <algorithm>
#include <atomic>
#include <chrono>
#include <cmath>
#include <condition_variable>
#include <cstdint>
#include <limits>
#include <map>
#include <memory>
#include <mutex>
#include <queue>
#include <set>
#include <string>
#include <thread>
#include <unordered_map>
#include <utility>
#include <vector>

namespace path_engine {

constexpr double kSearchRadiusMeters = 200.0;
constexpr double kMetersPerPortalMinute = 40.0;
constexpr double kDefaultInterFacilityMeters = 200.0;
constexpr double kWalkingSpeedMps = 1.0;
constexpr double kUncomfortablePenalty = 100.0;
constexpr double kInf = std::numeric_limits<double>::infinity();

struct Pt {
    double x = 0;
    double y = 0;
};

// One portal: both ends and what the Java side needs to rebuild either side.
struct PortalInfo {
    bool interFacility = false;
    long long sId = 0, eId = 0;
    float sx = 0, sy = 0, ex = 0, ey = 0;
    int sLevel = 0, eLevel = 0;
    int facilityId = 0;            // same-facility portal
    int startFacility = 0, endFacility = 0;
    std::string type;
    int travelTime = 0;
    bool accessible = true;
    bool comfortable = true;
};

struct WalkNeighbour {
    int speed;
    long long id;
    int facility;
};

struct Node {
    std::string key;
    long long id = 0;
    float x = 0, y = 0;
    int level = 0, venue = -999, facility = 0;
    std::vector<WalkNeighbour> walk;
    std::vector<std::string> portalNeighbours;  // same-facility graph/portal nodes reached on foot
    std::shared_ptr<PortalInfo> portal;         // set when this node is a portal side
    bool portalIsStart = false;
};

struct Graph {
    int venue = -999;
    std::unordered_map<std::string, Node> nodes;
};

struct Wall {
    int facility = 0, level = 0;
    std::vector<Pt> corners;
};

struct Location {
    float x = -1, y = -1;
    int level = -999, venue = -999, facility = -999;
};

struct Fix {
    Location loc;
    int state = 3;
};

// An emitted path step.
struct Step {
    int kind = 0;  // 0 graph node, 1 portal side, 2 inter-facility side
    long long id = 0;
    float x = 0, y = 0;
    int level = 0, venue = -999, facility = 0;
    std::shared_ptr<PortalInfo> portal;
    bool isStart = false;
};

struct Route {
    std::vector<Step> steps;
    double cost = 0, walking = 0, time = 0;
    int destination = -1;
};

struct Config {
    float mapWidth = 100, mapHeight = 100, period = 0.25f, arrival = 4;
    int closestLimit = 3;
};

struct Engine {
    std::mutex mu;
    Config config;
    int mode = 0;
    std::shared_ptr<const Graph> graph;
    Graph staging;
    std::vector<WalkNeighbour> stagedWalk;
    std::vector<std::string> stagedPortalNeighbours;
    std::vector<Wall> walls;

    std::vector<Location> stagedDestinations;
    std::vector<std::vector<Pt>> stagedRegions;
    std::vector<Pt> stagedCorners;
    bool isRealTime = false;

    // session
    bool sessionActive = false;
    std::vector<Location> sessionDestinations;
    std::vector<std::vector<Pt>> sessionRegions;
    bool hasNewFix = false;
    Fix lastFix;
    Route sessionRoute;
    bool hasSessionRoute = false;
    Location currentDestination;
    int listeners = 0;

    // worker
    std::thread worker;
    bool workerRunning = false;
    std::condition_variable wake;
};

JavaVM* g_vm = nullptr;
jclass g_wrapperClass = nullptr;  // global ref to PathManagerWrapper
std::mutex g_globalMu;
Engine* g_current = nullptr;       // target of the handle-less populate*0 calls
long long g_nextListener = 1;

std::string keyOf(int facility, long long id) {
    return "f" + std::to_string(facility) + "_" + std::to_string(id);
}

std::string toStd(JNIEnv* env, jstring s) {
    if (s == nullptr) return "";
    const char* c = env->GetStringUTFChars(s, nullptr);
    std::string r = c ? c : "";
    if (c) env->ReleaseStringUTFChars(s, c);
    return r;
}

std::string normalise(const std::string& s) {
    std::string r;
    for (char ch : s) {
        if (ch == ' ' || ch == '-' || ch == '_' || ch == '\t') continue;
        r += static_cast<char>(std::tolower(static_cast<unsigned char>(ch)));
    }
    return r;
}

void remember(JNIEnv* env, jobject thiz) {
    std::lock_guard<std::mutex> lock(g_globalMu);
    if (g_vm == nullptr) env->GetJavaVM(&g_vm);
    if (thiz == nullptr) return;
    jclass cls = env->GetObjectClass(thiz);
    // A new class loader (another test sandbox) brings another class object: follow it.
    if (g_wrapperClass == nullptr || !env->IsSameObject(g_wrapperClass, cls)) {
        if (g_wrapperClass != nullptr) env->DeleteGlobalRef(g_wrapperClass);
        g_wrapperClass = static_cast<jclass>(env->NewGlobalRef(cls));
    }
    env->DeleteLocalRef(cls);
}

void rememberClass(JNIEnv* env, jclass cls) {
    std::lock_guard<std::mutex> lock(g_globalMu);
    if (g_vm == nullptr) env->GetJavaVM(&g_vm);
    if (cls != nullptr && (g_wrapperClass == nullptr || !env->IsSameObject(g_wrapperClass, cls))) {
        if (g_wrapperClass != nullptr) env->DeleteGlobalRef(g_wrapperClass);
        g_wrapperClass = static_cast<jclass>(env->NewGlobalRef(cls));
    }
}

Engine* engineOf(jlong handle) {
    return reinterpret_cast<Engine*>(static_cast<intptr_t>(handle));
}

Engine* current() {
    std::lock_guard<std::mutex> lock(g_globalMu);
    return g_current;
}

// ---------------------------------------------------------------- geometry

double metric(const Config& c, double x1, double y1, double x2, double y2) {
    double dx = (x1 - x2) * c.mapWidth;
    double dy = (y1 - y2) * c.mapHeight;
    return std::sqrt(dx * dx + dy * dy);
}

double cross(const Pt& o, const Pt& a, const Pt& b) {
    return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
}

bool onSegment(const Pt& p, const Pt& a, const Pt& b) {
    return std::min(a.x, b.x) - 1e-12 <= p.x && p.x <= std::max(a.x, b.x) + 1e-12 &&
           std::min(a.y, b.y) - 1e-12 <= p.y && p.y <= std::max(a.y, b.y) + 1e-12;
}

// True when segments pq and ab share a point that is not just an end of pq touching the wall.
bool crosses(const Pt& p, const Pt& q, const Pt& a, const Pt& b) {
    const double eps = 1e-12;
    double d1 = cross(a, b, p), d2 = cross(a, b, q), d3 = cross(p, q, a), d4 = cross(p, q, b);
    if (((d1 > eps && d2 < -eps) || (d1 < -eps && d2 > eps)) &&
        ((d3 > eps && d4 < -eps) || (d3 < -eps && d4 > eps)))
        return true;
    // The wall's end lies inside pq (pq grazes a corner or runs along the wall).
    if (std::fabs(d3) <= eps && onSegment(a, p, q) && std::fabs(cross(p, q, a)) <= eps &&
        !(std::fabs(a.x - p.x) < eps && std::fabs(a.y - p.y) < eps) &&
        !(std::fabs(a.x - q.x) < eps && std::fabs(a.y - q.y) < eps))
        return true;
    if (std::fabs(d4) <= eps && onSegment(b, p, q) &&
        !(std::fabs(b.x - p.x) < eps && std::fabs(b.y - p.y) < eps) &&
        !(std::fabs(b.x - q.x) < eps && std::fabs(b.y - q.y) < eps))
        return true;
    return false;
}

bool blocked(const std::vector<Wall>& walls, int facility, int level, Pt p, Pt q) {
    for (const Wall& w : walls) {
        if (w.facility != facility || w.level != level) continue;
        size_t n = w.corners.size();
        if (n < 2) continue;
        size_t edges = n > 2 ? n : 1;
        for (size_t i = 0; i < edges; i++) {
            if (crosses(p, q, w.corners[i], w.corners[(i + 1) % n])) return true;
        }
    }
    return false;
}

bool insidePolygon(const std::vector<Pt>& poly, double x, double y) {
    bool inside = false;
    size_t n = poly.size();
    if (n < 3) return false;
    for (size_t i = 0, j = n - 1; i < n; j = i++) {
        if (((poly[i].y > y) != (poly[j].y > y)) &&
            (x < (poly[j].x - poly[i].x) * (y - poly[i].y) / (poly[j].y - poly[i].y) + poly[i].x))
            inside = !inside;
    }
    return inside;
}

// ---------------------------------------------------------------- routing

struct Edge {
    int to;
    double cost, walk, time;
    std::shared_ptr<PortalInfo> portal;  // non-null for a portal hop
};

struct Search {
    std::vector<const Node*> nodes;
    std::unordered_map<std::string, int> index;
    std::vector<std::vector<Edge>> adj;
};

// Builds the adjacency for one routing run (walls and mode decide which edges exist).
Search buildSearch(const Graph& g, const std::vector<Wall>& walls, const Config& c, int mode) {
    Search s;
    for (const auto& kv : g.nodes) {
        s.index[kv.first] = static_cast<int>(s.nodes.size());
        s.nodes.push_back(&kv.second);
    }
    s.adj.assign(s.nodes.size(), {});
    std::set<std::pair<int, int>> walkSeen;
    auto addWalk = [&](int a, int b, int speed) {
        if (a == b) return;
        const Node* na = s.nodes[a];
        const Node* nb = s.nodes[b];
        if (na->facility != nb->facility || na->level != nb->level) return;
        if (blocked(walls, na->facility, na->level, {na->x, na->y}, {nb->x, nb->y})) return;
        double d = metric(c, na->x, na->y, nb->x, nb->y);
        double cost = d / (speed > 0 ? speed : 1);
        if (walkSeen.insert({a, b}).second) s.adj[a].push_back({b, cost, d, d / kWalkingSpeedMps, nullptr});
        if (walkSeen.insert({b, a}).second) s.adj[b].push_back({a, cost, d, d / kWalkingSpeedMps, nullptr});
    };
    for (size_t i = 0; i < s.nodes.size(); i++) {
        const Node* n = s.nodes[i];
        for (const WalkNeighbour& w : n->walk) {
            auto it = s.index.find(keyOf(w.facility, w.id));
            if (it != s.index.end()) addWalk(static_cast<int>(i), it->second, w.speed);
        }
        for (const std::string& k : n->portalNeighbours) {
            auto it = s.index.find(k);
            if (it != s.index.end()) addWalk(static_cast<int>(i), it->second, 1);
        }
        if (n->portal) {
            const PortalInfo& p = *n->portal;
            if (mode == 2 && !p.accessible) continue;
            std::string other;
            if (p.interFacility) {
                other = n->portalIsStart ? keyOf(p.endFacility, p.eId) : keyOf(p.startFacility, p.sId);
            } else {
                other = keyOf(n->facility, n->portalIsStart ? p.eId : p.sId);
            }
            auto it = s.index.find(other);
            if (it == s.index.end() || it->second == static_cast<int>(i)) continue;
            double meters;
            if (p.travelTime > 0) {
                meters = p.travelTime / 60.0 * kMetersPerPortalMinute;
            } else if (p.interFacility) {
                meters = kDefaultInterFacilityMeters;
            } else {
                meters = kMetersPerPortalMinute * std::max(1, std::abs(p.eLevel - p.sLevel));
            }
            double cost = meters;
            if (mode == 1 && !p.comfortable) cost *= kUncomfortablePenalty;
            double time = p.travelTime > 0 ? p.travelTime : meters / kWalkingSpeedMps;
            s.adj[i].push_back({it->second, cost, 0, time, n->portal});
        }
    }
    return s;
}

// Nodes a point may join: same facility and level, within the search radius, nearest first; the
// first `limit` that no wall hides, else the nearest one.
std::vector<std::pair<int, double>> snap(const Search& s, const std::vector<Wall>& walls, const Config& c,
                                         const Location& loc) {
    std::vector<std::pair<double, int>> near;
    for (size_t i = 0; i < s.nodes.size(); i++) {
        const Node* n = s.nodes[i];
        if (n->facility != loc.facility || n->level != loc.level) continue;
        double d = metric(c, n->x, n->y, loc.x, loc.y);
        if (d <= kSearchRadiusMeters) near.push_back({d, static_cast<int>(i)});
    }
    std::sort(near.begin(), near.end());
    std::vector<std::pair<int, double>> chosen;
    int limit = c.closestLimit > 0 ? c.closestLimit : 1;
    for (const auto& dn : near) {
        const Node* n = s.nodes[dn.second];
        if (blocked(walls, loc.facility, loc.level, {loc.x, loc.y}, {n->x, n->y})) continue;
        chosen.push_back({dn.second, dn.first});
        if (static_cast<int>(chosen.size()) >= limit) break;
    }
    if (chosen.empty() && !near.empty()) chosen.push_back({near.front().second, near.front().first});
    return chosen;
}

Step graphStep(long long id, float x, float y, int level, int venue, int facility) {
    Step st;
    st.kind = 0;
    st.id = id;
    st.x = x;
    st.y = y;
    st.level = level;
    st.venue = venue;
    st.facility = facility;
    return st;
}

Step portalStep(const Node* n, const std::shared_ptr<PortalInfo>& p, int venue) {
    Step st = graphStep(n->id, n->x, n->y, n->level, venue, n->facility);
    st.kind = p->interFacility ? 2 : 1;
    st.portal = p;
    if (p->interFacility)
        st.isStart = (n->id == p->sId && n->facility == p->startFacility);
    else
        st.isStart = (n->id == p->sId);
    return st;
}

// Returns false when no destination can be reached.
bool route(const Graph& g, const std::vector<Wall>& walls, const Config& c, int mode, const Location& start,
           const std::vector<Location>& dests, Route& out) {
    if (dests.empty()) return false;
    Search s = buildSearch(g, walls, c, mode);
    const int n = static_cast<int>(s.nodes.size());
    const int S = n, T = n + 1;
    s.adj.resize(n + 2);
    struct SinkEdge { int from; double d; int dest; };
    std::vector<SinkEdge> sinkEdges;
    for (const auto& sn : snap(s, walls, c, start)) s.adj[S].push_back({sn.first, sn.second, sn.second, sn.second / kWalkingSpeedMps, nullptr});
    for (size_t di = 0; di < dests.size(); di++) {
        const Location& d = dests[di];
        for (const auto& dn : snap(s, walls, c, d)) sinkEdges.push_back({dn.first, dn.second, static_cast<int>(di)});
    }
    // Dijkstra over nodes 0..n-1, S; T reached through sink edges.
    std::vector<double> dist(n + 2, kInf);
    std::vector<int> prev(n + 2, -1);
    std::vector<int> prevEdge(n + 2, -1);
    std::vector<std::vector<SinkEdge>> sinkFrom(n + 2);
    for (const auto& se : sinkEdges) sinkFrom[se.from].push_back(se);
    int bestDest = -1;
    int bestFrom = -1;
    double bestSinkD = 0;
    using QE = std::pair<double, int>;
    std::priority_queue<QE, std::vector<QE>, std::greater<QE>> pq;
    dist[S] = 0;
    pq.push({0, S});
    while (!pq.empty()) {
        auto [d, u] = pq.top();
        pq.pop();
        if (d > dist[u]) continue;
        if (u == T) break;
        for (const auto& se : sinkFrom[u]) {
            if (d + se.d < dist[T]) {
                dist[T] = d + se.d;
                bestDest = se.dest;
                bestFrom = u;
                bestSinkD = se.d;
                pq.push({dist[T], T});
            }
        }
        for (size_t ei = 0; ei < s.adj[u].size(); ei++) {
            const Edge& e = s.adj[u][ei];
            if (d + e.cost < dist[e.to]) {
                dist[e.to] = d + e.cost;
                prev[e.to] = u;
                prevEdge[e.to] = static_cast<int>(ei);
                pq.push({dist[e.to], e.to});
            }
        }
    }
    if (bestDest < 0 || dist[T] == kInf) return false;

    // Reconstruct S -> ... -> bestFrom.
    std::vector<int> chain;
    for (int v = bestFrom; v != -1; v = prev[v]) chain.push_back(v);
    std::reverse(chain.begin(), chain.end());
    out = Route();
    out.cost = dist[T];
    out.destination = bestDest;
    const Location& dest = dests[bestDest];
    out.steps.push_back(graphStep(0, start.x, start.y, start.level, start.venue, start.facility));
    // Sums over the edges that reached chain[i] from chain[i-1] (the first is start -> graph).
    for (size_t i = 1; i < chain.size(); i++) {
        int v = chain[i];
        const Edge& e = s.adj[prev[v]][prevEdge[v]];
        out.walking += e.walk;
        out.time += e.time;
    }
    for (size_t i = 1; i < chain.size(); i++) {
        const Node* node = s.nodes[chain[i]];
        std::shared_ptr<PortalInfo> via;
        const Edge& in = s.adj[prev[chain[i]]][prevEdge[chain[i]]];
        if (in.portal) {
            via = in.portal;
        } else if (i + 1 < chain.size()) {
            const Edge& outE = s.adj[prev[chain[i + 1]]][prevEdge[chain[i + 1]]];
            if (outE.portal) via = outE.portal;
        }
        int venue = g.venue;
        if (via)
            out.steps.push_back(portalStep(node, via, venue));
        else
            out.steps.push_back(graphStep(node->id, node->x, node->y, node->level, venue, node->facility));
    }
    out.walking += bestSinkD;
    out.time += bestSinkD / kWalkingSpeedMps;
    out.steps.push_back(graphStep(0, dest.x, dest.y, dest.level, dest.venue, dest.facility));
    // A walking node on the very spot of the step before it or of the destination adds a leg of
    // length 0 (and a bogus turn in the directions): leave it out.
    std::vector<Step> kept;
    for (size_t i = 0; i < out.steps.size(); i++) {
        const Step& st = out.steps[i];
        auto same = [&](const Step& o) {
            return o.level == st.level && o.facility == st.facility && metric(c, o.x, o.y, st.x, st.y) < 0.01;
        };
        bool inner = i > 0 && i + 1 < out.steps.size();
        if (inner && st.kind == 0 && (same(kept.back()) || (i + 2 == out.steps.size() && same(out.steps.back()))))
            continue;
        kept.push_back(st);
    }
    out.steps = std::move(kept);
    return true;
}

// ---------------------------------------------------------------- emission

bool emit(JNIEnv* env, const Route& r, bool isReal) {
    jclass cls = g_wrapperClass;
    if (cls == nullptr) return false;
    jmethodID graphNode = env->GetStaticMethodID(cls, "populateGraphNode", "(JFFIII)V");
    jmethodID portalNode = env->GetStaticMethodID(cls, "populatePortalNode", "(JFFIJFFILjava/lang/String;IZZZI)V");
    jmethodID interNode = env->GetStaticMethodID(cls, "populateInterFacilityNode", "(JFFIJFFIIILjava/lang/String;IZZZ)V");
    jmethodID clean = env->GetStaticMethodID(cls, "cleanGraphNodeVariables", "()V");
    jmethodID vars = env->GetStaticMethodID(cls, "setPathVariables", "(FFFZ)V");
    if (!graphNode || !portalNode || !interNode || !clean || !vars) return false;
    for (const Step& st : r.steps) {
        if (st.kind == 0) {
            env->CallStaticVoidMethod(cls, graphNode, static_cast<jlong>(st.id), st.x, st.y, st.level, st.venue, st.facility);
        } else {
            const PortalInfo& p = *st.portal;
            jstring type = env->NewStringUTF(p.type.c_str());
            if (st.kind == 1) {
                env->CallStaticVoidMethod(cls, portalNode, static_cast<jlong>(p.sId), p.sx, p.sy, p.sLevel,
                                          static_cast<jlong>(p.eId), p.ex, p.ey, p.eLevel, type, p.travelTime,
                                          static_cast<jboolean>(st.isStart), static_cast<jboolean>(p.accessible),
                                          static_cast<jboolean>(p.comfortable), p.facilityId);
            } else {
                env->CallStaticVoidMethod(cls, interNode, static_cast<jlong>(p.sId), p.sx, p.sy, p.sLevel,
                                          static_cast<jlong>(p.eId), p.ex, p.ey, p.eLevel, p.startFacility,
                                          p.endFacility, type, p.travelTime, static_cast<jboolean>(st.isStart),
                                          static_cast<jboolean>(p.accessible), static_cast<jboolean>(p.comfortable));
            }
            env->DeleteLocalRef(type);
        }
        if (env->ExceptionCheck()) return false;
        env->CallStaticVoidMethod(cls, clean);
        if (env->ExceptionCheck()) return false;
    }
    env->CallStaticVoidMethod(cls, vars, static_cast<jfloat>(r.cost), static_cast<jfloat>(r.walking),
                              static_cast<jfloat>(r.time), static_cast<jboolean>(isReal));
    return !env->ExceptionCheck();
}

void callStatic(JNIEnv* env, const char* name, const char* sig, jstring arg = nullptr) {
    jclass cls = g_wrapperClass;
    if (cls == nullptr) return;
    jmethodID m = env->GetStaticMethodID(cls, name, sig);
    if (m == nullptr) {
        env->ExceptionClear();
        return;
    }
    if (arg != nullptr)
        env->CallStaticVoidMethod(cls, m, arg);
    else
        env->CallStaticVoidMethod(cls, m);
}

// ---------------------------------------------------------------- session worker

void runSessionStep(JNIEnv* env, Engine* e) {
    Fix fix;
    Config c;
    int mode;
    std::shared_ptr<const Graph> g;
    std::vector<Wall> walls;
    std::vector<Location> dests;
    std::vector<std::vector<Pt>> regions;
    bool notify;
    {
        std::lock_guard<std::mutex> lock(e->mu);
        if (!e->sessionActive || !e->hasNewFix) return;
        e->hasNewFix = false;
        fix = e->lastFix;
        if (fix.state != 1 && fix.state != 2) return;
        c = e->config;
        mode = e->mode;
        g = e->graph;
        walls = e->walls;
        dests = e->sessionDestinations;
        regions = e->sessionRegions;
        notify = e->listeners > 0;
    }
    Route r;
    bool ok = g && route(*g, walls, c, mode, fix.loc, dests, r);
    // Arrival against the chosen destination (or every destination when none could be routed).
    bool arrived = false;
    for (size_t i = 0; i < dests.size() && !arrived; i++) {
        if (ok && static_cast<int>(i) != r.destination) continue;
        const Location& d = dests[i];
        if (d.facility == fix.loc.facility && d.level == fix.loc.level &&
            metric(c, d.x, d.y, fix.loc.x, fix.loc.y) <= c.arrival)
            arrived = true;
        if (i < regions.size() && d.facility == fix.loc.facility && d.level == fix.loc.level &&
            insidePolygon(regions[i], fix.loc.x, fix.loc.y))
            arrived = true;
    }
    {
        std::lock_guard<std::mutex> lock(e->mu);
        if (!e->sessionActive) return;  // aborted meanwhile
        if (arrived) {
            e->sessionActive = false;
            e->hasSessionRoute = false;
        } else if (ok) {
            e->sessionRoute = r;
            e->hasSessionRoute = true;
            e->currentDestination = dests[r.destination];
        }
    }
    if (!notify) return;
    if (arrived) {
        callStatic(env, "onPathManagerHasArrivedAtDestination", "()V");
    } else if (ok) {
        callStatic(env, "onPathManagerHasCalculatedPath", "()V");
    } else {
        jstring msg = env->NewStringUTF("No path from the current position to the destination");
        callStatic(env, "onPathManagerPathCalculationFailedWithErrorMessage", "(Ljava/lang/String;)V", msg);
        env->DeleteLocalRef(msg);
    }
    if (env->ExceptionCheck()) {
        env->ExceptionDescribe();
        env->ExceptionClear();
    }
}

void workerLoop(Engine* e) {
    JNIEnv* env = nullptr;
    if (g_vm == nullptr || g_vm->AttachCurrentThreadAsDaemon(reinterpret_cast<void**>(&env), nullptr) != JNI_OK) return;
    while (true) {
        {
            std::unique_lock<std::mutex> lock(e->mu);
            if (!e->workerRunning) break;
            auto period = std::chrono::duration<double>(e->config.period > 0 ? e->config.period : 0.25);
            e->wake.wait_for(lock, period, [e] { return !e->workerRunning; });
            if (!e->workerRunning) break;
        }
        runSessionStep(env, e);
    }
    g_vm->DetachCurrentThread();
}

void startWorker(Engine* e) {
    std::lock_guard<std::mutex> lock(e->mu);
    if (e->workerRunning) return;
    if (e->worker.joinable()) e->worker.detach();
    e->workerRunning = true;
    e->worker = std::thread(workerLoop, e);
}

void stopWorker(Engine* e) {
    std::thread t;
    {
        std::lock_guard<std::mutex> lock(e->mu);
        e->workerRunning = false;
        e->wake.notify_all();
        t = std::move(e->worker);
    }
    if (t.joinable()) {
        if (t.get_id() == std::this_thread::get_id())
            t.detach();
        else
            t.join();
    }
}

jobject newLocation(JNIEnv* env, const Location& l) {
    jclass cls = env->FindClass("com/brabevel/core/positioning/model/Location");
    if (cls == nullptr) return nullptr;
    jmethodID ctor = env->GetMethodID(cls, "<init>", "(FFIII)V");
    if (ctor == nullptr) return nullptr;
    jobject o = env->NewObject(cls, ctor, l.x, l.y, l.level, l.venue, l.facility);
    env->DeleteLocalRef(cls);
    return o;
}

// Adds a staged node to the staging graph, merging with a node already there under that key.
void stageNode(Engine* e, Node n) {
    n.walk = std::move(e->stagedWalk);
    n.portalNeighbours = std::move(e->stagedPortalNeighbours);
    e->stagedWalk.clear();
    e->stagedPortalNeighbours.clear();
    auto it = e->staging.nodes.find(n.key);
    if (it == e->staging.nodes.end()) {
        e->staging.nodes.emplace(n.key, std::move(n));
        return;
    }
    Node& old = it->second;
    old.walk.insert(old.walk.end(), n.walk.begin(), n.walk.end());
    old.portalNeighbours.insert(old.portalNeighbours.end(), n.portalNeighbours.begin(), n.portalNeighbours.end());
    if (n.portal) {
        old.portal = n.portal;
        old.portalIsStart = n.portalIsStart;
    }
}

}  // namespace path_engine

using namespace path_engine;

#define PMW(name) Java_com_brabevel_core_management_PathManagerWrapper_##name

extern "C" {

JNIEXPORT jlong JNICALL PMW(createPathManager)(JNIEnv* env, jobject thiz) {
    remember(env, thiz);
    Engine* e = new Engine();
    std::lock_guard<std::mutex> lock(g_globalMu);
    g_current = e;
    return static_cast<jlong>(reinterpret_cast<intptr_t>(e));
}

JNIEXPORT void JNICALL PMW(populateRegionCorner0)(JNIEnv*, jobject, jfloat x, jfloat y) {
    Engine* e = current();
    if (!e) return;
    std::lock_guard<std::mutex> lock(e->mu);
    e->stagedCorners.push_back({x, y});
}

JNIEXPORT void JNICALL PMW(populateRegion0)(JNIEnv*, jobject) {
    Engine* e = current();
    if (!e) return;
    std::lock_guard<std::mutex> lock(e->mu);
    e->stagedRegions.push_back(std::move(e->stagedCorners));
    e->stagedCorners.clear();
}

JNIEXPORT void JNICALL PMW(populateGraphNodeNeighbours0)(JNIEnv*, jobject, jint speed, jlong id, jint facility) {
    Engine* e = current();
    if (!e) return;
    std::lock_guard<std::mutex> lock(e->mu);
    e->stagedWalk.push_back({speed, static_cast<long long>(id), facility});
}

JNIEXPORT void JNICALL PMW(populateGraphNodePortalNeighbours0)(JNIEnv* env, jobject, jstring key) {
    Engine* e = current();
    if (!e) return;
    std::string k = toStd(env, key);
    std::lock_guard<std::mutex> lock(e->mu);
    e->stagedPortalNeighbours.push_back(k);
}

JNIEXPORT void JNICALL PMW(populateGraphNode0)(JNIEnv*, jobject, jlong id, jfloat x, jfloat y, jint level, jint venue,
                                                jint facility) {
    Engine* e = current();
    if (!e) return;
    std::lock_guard<std::mutex> lock(e->mu);
    Node n;
    n.key = keyOf(facility, id);
    n.id = id;
    n.x = x;
    n.y = y;
    n.level = level;
    n.venue = venue;
    n.facility = facility;
    stageNode(e, std::move(n));
}

JNIEXPORT void JNICALL PMW(populateLevelGraph0)(JNIEnv*, jobject, jint, jint, jint) {}

JNIEXPORT void JNICALL PMW(populateFacilityGraph0)(JNIEnv*, jobject, jint, jint) {}

JNIEXPORT void JNICALL PMW(populatePortalNode0)(JNIEnv* env, jobject, jlong sId, jfloat sx, jfloat sy, jint sLevel,
                                                 jlong eId, jfloat ex, jfloat ey, jint eLevel, jstring type,
                                                 jint travelTime, jboolean isStart, jboolean accessible,
                                                 jboolean comfortable, jint facility, jint venue) {
    Engine* e = current();
    if (!e) return;
    auto p = std::make_shared<PortalInfo>();
    p->sId = sId; p->sx = sx; p->sy = sy; p->sLevel = sLevel;
    p->eId = eId; p->ex = ex; p->ey = ey; p->eLevel = eLevel;
    p->type = toStd(env, type);
    p->travelTime = travelTime;
    p->accessible = accessible;
    p->comfortable = comfortable;
    p->facilityId = facility;
    std::lock_guard<std::mutex> lock(e->mu);
    Node n;
    n.id = isStart ? sId : eId;
    n.key = keyOf(facility, n.id);
    n.x = isStart ? sx : ex;
    n.y = isStart ? sy : ey;
    n.level = isStart ? sLevel : eLevel;
    n.venue = venue;
    n.facility = facility;
    n.portal = p;
    n.portalIsStart = isStart;
    stageNode(e, std::move(n));
}

JNIEXPORT void JNICALL PMW(populateInterFacilityNode0)(JNIEnv* env, jobject, jlong sId, jfloat sx, jfloat sy,
                                                        jint sLevel, jlong eId, jfloat ex, jfloat ey, jint eLevel,
                                                        jint startFacility, jint endFacility, jint venue,
                                                        jstring type, jint travelTime, jboolean isStart,
                                                        jboolean accessible, jboolean comfortable) {
    Engine* e = current();
    if (!e) return;
    auto p = std::make_shared<PortalInfo>();
    p->interFacility = true;
    p->sId = sId; p->sx = sx; p->sy = sy; p->sLevel = sLevel;
    p->eId = eId; p->ex = ex; p->ey = ey; p->eLevel = eLevel;
    p->startFacility = startFacility;
    p->endFacility = endFacility;
    p->type = toStd(env, type);
    p->travelTime = travelTime;
    p->accessible = accessible;
    p->comfortable = comfortable;
    std::lock_guard<std::mutex> lock(e->mu);
    Node n;
    n.id = isStart ? sId : eId;
    n.facility = isStart ? startFacility : endFacility;
    n.key = keyOf(n.facility, n.id);
    n.x = isStart ? sx : ex;
    n.y = isStart ? sy : ey;
    n.level = isStart ? sLevel : eLevel;
    n.venue = venue;
    n.portal = p;
    n.portalIsStart = isStart;
    stageNode(e, std::move(n));
}

JNIEXPORT void JNICALL PMW(populateVenueGraph0)(JNIEnv*, jobject, jint venue) {
    Engine* e = current();
    if (!e) return;
    std::lock_guard<std::mutex> lock(e->mu);
    e->staging.venue = venue;
}

JNIEXPORT void JNICALL PMW(updateConfiguration0)(JNIEnv*, jobject, jlong pm, jfloat w, jfloat h, jfloat period,
                                                  jfloat arrival, jint limit) {
    Engine* e = engineOf(pm);
    if (!e) return;
    std::lock_guard<std::mutex> lock(e->mu);
    if (w > 0) e->config.mapWidth = w;
    if (h > 0) e->config.mapHeight = h;
    if (period > 0) e->config.period = period;
    if (arrival > 0) e->config.arrival = arrival;
    if (limit > 0) e->config.closestLimit = limit;
}

JNIEXPORT void JNICALL PMW(updateWalls0)(JNIEnv* env, jobject thiz, jlong pm, jint count) {
    Engine* e = engineOf(pm);
    if (!e) return;
    jclass cls = env->GetObjectClass(thiz);
    jmethodID size = env->GetMethodID(cls, "sizeOfWall", "(I)I");
    jmethodID facility = env->GetMethodID(cls, "facilityOfWall", "(I)I");
    jmethodID level = env->GetMethodID(cls, "levelOfWall", "(I)I");
    jmethodID type = env->GetMethodID(cls, "typeOfWall", "(I)Ljava/lang/String;");
    jmethodID cx = env->GetMethodID(cls, "cornerX", "(II)D");
    jmethodID cy = env->GetMethodID(cls, "cornerY", "(II)D");
    env->DeleteLocalRef(cls);
    if (!size || !facility || !level || !type || !cx || !cy) return;
    std::vector<Wall> walls;
    for (int i = 0; i < count; i++) {
        jstring t = static_cast<jstring>(env->CallObjectMethod(thiz, type, i));
        if (env->ExceptionCheck()) return;
        std::string typeName = toStd(env, t);
        if (t) env->DeleteLocalRef(t);
        if (normalise(typeName) == "transparentwall") continue;
        Wall w;
        w.facility = env->CallIntMethod(thiz, facility, i);
        w.level = env->CallIntMethod(thiz, level, i);
        int n = env->CallIntMethod(thiz, size, i);
        if (env->ExceptionCheck()) return;
        for (int j = 0; j < n; j++) {
            double x = env->CallDoubleMethod(thiz, cx, i, j);
            double y = env->CallDoubleMethod(thiz, cy, i, j);
            if (env->ExceptionCheck()) return;
            w.corners.push_back({x, y});
        }
        walls.push_back(std::move(w));
    }
    std::lock_guard<std::mutex> lock(e->mu);
    e->walls = std::move(walls);
}

JNIEXPORT void JNICALL PMW(updateGraph0)(JNIEnv*, jobject, jlong pm) {
    Engine* e = engineOf(pm);
    if (!e) return;
    std::lock_guard<std::mutex> lock(e->mu);
    e->graph = std::make_shared<const Graph>(std::move(e->staging));
    e->staging = Graph();
    e->stagedWalk.clear();
    e->stagedPortalNeighbours.clear();
}

JNIEXPORT void JNICALL PMW(abortPathFinding0)(JNIEnv* env, jclass cls, jlong pm) {
    rememberClass(env, cls);
    Engine* e = engineOf(pm);
    if (!e) return;
    bool wasActive;
    {
        std::lock_guard<std::mutex> lock(e->mu);
        wasActive = e->sessionActive;
        e->sessionActive = false;
        e->hasSessionRoute = false;
        e->hasNewFix = false;
    }
    if (wasActive) callStatic(env, "onPathManagerPathCalculationAborted", "()V");
}

JNIEXPORT jboolean JNICALL PMW(isPathFindingStarted0)(JNIEnv*, jobject, jlong pm) {
    Engine* e = engineOf(pm);
    if (!e) return JNI_FALSE;
    std::lock_guard<std::mutex> lock(e->mu);
    return e->sessionActive ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL PMW(start0)(JNIEnv* env, jobject thiz, jlong pm) {
    remember(env, thiz);
    Engine* e = engineOf(pm);
    if (e) startWorker(e);
}

JNIEXPORT void JNICALL PMW(stop0)(JNIEnv*, jobject, jlong pm) {
    Engine* e = engineOf(pm);
    if (e) stopWorker(e);
}

JNIEXPORT void JNICALL PMW(assignIsRealTime0)(JNIEnv*, jobject, jboolean real) {
    Engine* e = current();
    if (!e) return;
    std::lock_guard<std::mutex> lock(e->mu);
    e->isRealTime = real;
}

JNIEXPORT void JNICALL PMW(calculatePath0)(JNIEnv* env, jobject thiz, jlong pm, jint venue, jint facility, jint level,
                                            jfloat x, jfloat y) {
    remember(env, thiz);
    Engine* e = engineOf(pm);
    if (!e) return;
    std::shared_ptr<const Graph> g;
    std::vector<Wall> walls;
    std::vector<Location> dests;
    Config c;
    int mode;
    bool real;
    {
        std::lock_guard<std::mutex> lock(e->mu);
        g = e->graph;
        walls = e->walls;
        dests = std::move(e->stagedDestinations);
        e->stagedDestinations.clear();
        c = e->config;
        mode = e->mode;
        real = e->isRealTime;
        e->isRealTime = false;
    }
    Location start;
    start.x = x;
    start.y = y;
    start.level = level;
    start.venue = venue;
    start.facility = facility;
    if (!g || x == -1 || y == -1) return;
    Route r;
    if (!route(*g, walls, c, mode, start, dests, r)) return;
    {
        std::lock_guard<std::mutex> lock(e->mu);
        if (!e->sessionActive) e->currentDestination = dests[r.destination];
    }
    emit(env, r, real);
}

JNIEXPORT void JNICALL PMW(updateCurrentLocation0)(JNIEnv*, jobject, jlong pm, jfloat x, jfloat y, jfloat,
                                                    jint venue, jint facility, jint level, jfloat, jint,
                                                    jint state) {
    Engine* e = engineOf(pm);
    if (!e || x == -1 || y == -1) return;
    std::lock_guard<std::mutex> lock(e->mu);
    e->lastFix.loc.x = x;
    e->lastFix.loc.y = y;
    e->lastFix.loc.venue = venue;
    e->lastFix.loc.facility = facility;
    e->lastFix.loc.level = level;
    e->lastFix.state = state;
    e->hasNewFix = true;
}

JNIEXPORT void JNICALL PMW(populateDestination0)(JNIEnv*, jobject, jint venue, jint facility, jint level, jfloat x,
                                                  jfloat y) {
    Engine* e = current();
    if (!e) return;
    Location l;
    l.x = x;
    l.y = y;
    l.level = level;
    l.venue = venue;
    l.facility = facility;
    std::lock_guard<std::mutex> lock(e->mu);
    e->stagedDestinations.push_back(l);
}

JNIEXPORT void JNICALL PMW(startPathFindingWithArrivalRegions0)(JNIEnv* env, jobject thiz, jlong pm) {
    remember(env, thiz);
    Engine* e = engineOf(pm);
    if (!e) return;
    Location first;
    bool notify;
    {
        std::lock_guard<std::mutex> lock(e->mu);
        e->sessionDestinations = std::move(e->stagedDestinations);
        e->sessionRegions = std::move(e->stagedRegions);
        e->stagedDestinations.clear();
        e->stagedRegions.clear();
        e->stagedCorners.clear();
        e->sessionActive = !e->sessionDestinations.empty();
        e->hasSessionRoute = false;
        // The last fix counts as new, so the first route does not wait for the next position.
        e->hasNewFix = e->lastFix.loc.x != -1;
        if (e->sessionActive) first = e->sessionDestinations.front();
        notify = e->sessionActive;
    }
    startWorker(e);
    if (notify) {
        jclass cls = g_wrapperClass;
        jmethodID m = cls ? env->GetStaticMethodID(cls, "onPathManagerStartedPathFindingToLocation", "(IIIFF)V") : nullptr;
        if (m) env->CallStaticVoidMethod(cls, m, first.venue, first.facility, first.level, first.x, first.y);
        else env->ExceptionClear();
    }
}

JNIEXPORT jobject JNICALL PMW(getCurrentDestination0)(JNIEnv* env, jobject, jlong pm) {
    Engine* e = engineOf(pm);
    Location l;
    if (e) {
        std::lock_guard<std::mutex> lock(e->mu);
        l = e->currentDestination;
    }
    return newLocation(env, l);
}

JNIEXPORT jfloat JNICALL PMW(calculateActualDistanceBetweenLocations0)(JNIEnv*, jobject, jlong pm, jfloat xA, jfloat yA,
                                                                        jint levelA, jint, jint facA, jfloat xB,
                                                                        jfloat yB, jint levelB, jint, jint facB) {
    Engine* e = engineOf(pm);
    Config c;
    if (e) {
        std::lock_guard<std::mutex> lock(e->mu);
        c = e->config;
    }
    double d = metric(c, xA, yA, xB, yB) + kMetersPerPortalMinute * std::abs(levelA - levelB);
    if (facA != facB) d += kDefaultInterFacilityMeters;
    return static_cast<jfloat>(d);
}

JNIEXPORT void JNICALL PMW(setCurrentMode0)(JNIEnv*, jobject, jlong pm, jint mode) {
    Engine* e = engineOf(pm);
    if (!e) return;
    std::lock_guard<std::mutex> lock(e->mu);
    e->mode = mode;
}

JNIEXPORT void JNICALL PMW(getCurrentPath0)(JNIEnv* env, jclass cls, jlong pm) {
    rememberClass(env, cls);
    Engine* e = engineOf(pm);
    if (!e) return;
    Route r;
    {
        std::lock_guard<std::mutex> lock(e->mu);
        if (!e->hasSessionRoute) return;
        r = e->sessionRoute;
    }
    emit(env, r, true);
}

JNIEXPORT jlong JNICALL PMW(addListener0)(JNIEnv* env, jobject thiz, jlong pm) {
    remember(env, thiz);
    Engine* e = engineOf(pm);
    if (!e) return 0;
    std::lock_guard<std::mutex> lock(e->mu);
    e->listeners++;
    std::lock_guard<std::mutex> glock(g_globalMu);
    return static_cast<jlong>(g_nextListener++);
}

JNIEXPORT void JNICALL PMW(removeListener0)(JNIEnv*, jobject, jlong pm, jlong) {
    Engine* e = engineOf(pm);
    if (!e) return;
    std::lock_guard<std::mutex> lock(e->mu);
    if (e->listeners > 0) e->listeners--;
}

}  // extern "C"
