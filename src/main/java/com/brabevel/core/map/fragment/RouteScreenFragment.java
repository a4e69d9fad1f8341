/*
 * Builds the route screen: a header with the destination and total travel time, a list of
 * shortened directions, and a footer whose controls send start, hide or cancel actions.
 * newInstance returns one shared static instance. Callers set the path, start point and
 * pathfinding state first, and onViewCreated then wires the controls and fills the header and
 * list. Each click, or a failure while building the header, stores an action in a static field.
 * notifyRouteActionClicked then sends that action to every listener, each on a new thread. The
 * listeners, action and adapter are static, so they are shared by every instance.
 */
package com.brabevel.core.map.fragment;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brabevel.core.R;
import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.dependencyinjection.Dependency;
import com.brabevel.core.dependencyinjection.Injector;
import com.brabevel.core.management.PoiManager;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.map.adapter.RouteDirectionsListItem;
import com.brabevel.core.map.ui.BackViewForRoute;
import com.brabevel.core.map.ui.RouteScreenFooterView;
import com.brabevel.core.map.ui.RouteScreenHeaderView;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.pathfinding.Path;
import com.brabevel.core.pathfinding.directions.PathDirection;
import com.brabevel.core.poi.models.PoiGroup;
import com.brabevel.PathDistanceCalculator;

import java.util.ArrayList;
import java.util.List;

/**
 * Header for route screen and list of directions.
 */
public class RouteScreenFragment extends Fragment {

    /**
     * Created lazily by newInstance and never cleared here, so later calls return the same
     * fragment even after its view has been destroyed.
     */
    private static RouteScreenFragment instance;
    /**
     * Static and shared. It is an ArrayList, so a listener added twice is notified twice. Access
     * synchronizes on the list itself.
     */
    private static ArrayList<Listener> listeners = new ArrayList<>();
    /**
     * Static, and read when the listener threads are started; each thread gets the value of that moment.
     */
    private static RouteScreenAction action;
    /**
     * Static, and replaced on each populateDirectionsList; the posted scroll runnable reads it
     * when it runs, not when it is posted.
     */
    private static RouteDirectionsListItem adapter;
    /**
     * True means the back control hides the route and the start controls are invisible; false
     * means it cancels and the start controls are visible.
     */
    private boolean isPathFindingActive = false; //go|hide|cancel states
    /**
     * False whenever either argument to setStartPoint was null, in which case the adapter gets a
     * null start point.
     */
    private boolean isStartPointSet = false;

    public static final String TAG = RouteScreenFragment.class.getSimpleName();
    private RouteScreenHeaderView routeScreenHeaderView;
    private RouteScreenFooterView routeScreenFooterView;
    private ListView listView;
    private TextView startView;
    private BackViewForRoute backView;
    private ImageView startImage;
    private int startPointImageRes;
    private String startPointName;
    /**
     * Whole minutes, rounded up from the path's travel time.
     */
    private int totalTime = 0;

    private Path path = null;

    @Dependency
    private CoreConfiguration configuration;

    @Dependency
    private PathDistanceCalculator pathFinder;

    public RouteScreenFragment(){
        Injector.satisfyDependencies(this);
    }

    /**
     * Not synchronized: the check and the assignment can race if two threads call this at the same
     * moment.
     */
    public static RouteScreenFragment newInstance(){
        if(instance==null) {
            Plog.v("A new instance of route screen is created.");
            instance = new RouteScreenFragment();
        }
        return instance;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Takes an Integer so that null can mean no start point; both values must be non-null to be
     * stored, and the stored values are only used at the next populateDirectionsList.
     */
    public void setStartPoint(String name, Integer image) {
        if (image == null || name == null) {
            isStartPointSet = false;
            return;
        }
        isStartPointSet = true;
        startPointImageRes = image;
        startPointName = name;
    }


    /**
     * Only stores the flag; visible controls change at the next onViewCreated or
     * adaptToNewContainerFragmentState call.
     */
    public void setPathFindingActive(boolean value) {
        isPathFindingActive = value;
    }

    /**
     * Needs the view: the footer and header are used directly, so calling this before
     * onViewCreated throws a NullPointerException. It may also send cancelRoute if populateHeader
     * finds no usable destination.
     */
    public void setPathFindingActiveAndAdapt(boolean value) {
        isPathFindingActive = value;
        // The controls are updated first, then the list, then the header; both bars are brought to
        // the front last so they draw over the list.
        adaptToNewContainerFragmentState(isPathFindingActive);
        populateDirectionsList();
        populateHeader();
        routeScreenFooterView.bringToFront();
        routeScreenHeaderView.bringToFront();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setPath(Path path) {
        this.path = path;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_route, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        routeScreenHeaderView = (RouteScreenHeaderView) view.findViewById(R.id.route_screen_header);
        routeScreenFooterView = (RouteScreenFooterView) view.findViewById(R.id.footer_view);
        // The back and start controls live inside the footer; the start image's id is supplied by
        // the footer rather than the layout.
        backView = (BackViewForRoute) routeScreenFooterView.findViewById(R.id.backView);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action is chosen at click time from the current flag, so the same control
                // hides an active route and cancels an inactive one.
                if (isPathFindingActive) {
                    action = RouteScreenAction.hideRoute;
                } else {
                    action = RouteScreenAction.cancelRoute;
                }
                notifyRouteActionClicked();
            }
        });
        startView = (TextView) routeScreenFooterView.findViewById(R.id.textView4);
        startView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The start text and the start image send the same action.
                action = RouteScreenAction.startPathfinding;
                notifyRouteActionClicked();
            }
        });

        int imgId = routeScreenFooterView.getStartImageId();
        startImage = (ImageView) routeScreenFooterView.findViewById(imgId);
        startImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                action = RouteScreenAction.startPathfinding;
                notifyRouteActionClicked();
            }
        });

        listView = (ListView) view.findViewById(R.id.listview);

        // populateDirectionsList also writes the travel time into the header. The flag is then
        // applied to the freshly found controls, and finally the bars are raised above the list.
        populateDirectionsList();

        populateHeader();

        adaptToNewContainerFragmentState(isPathFindingActive);
        routeScreenFooterView.bringToFront();
        routeScreenHeaderView.bringToFront();
    }

    //if two immediate are 'FollowTheLine', combine
    public ArrayList<PathDirection> optimizeDirections(final List<PathDirection> directions) {
        // Keeps only the first direction of each unbroken run of follow-line types and drops the
        // rest. For example, GO_STRAIGHT, TURN_LEFT, CHANGE_LEVEL, TURN_RIGHT, GO_STRAIGHT yields
        // GO_STRAIGHT, CHANGE_LEVEL, TURN_RIGHT. An empty input gives an empty list.
        ArrayList<PathDirection> newDirections = new ArrayList<>();
        // Starts true, so a follow-line direction at index 0 is kept.
        boolean hasFollowingLine = true;
        for (int i = 0; i < directions.size(); i++) {
            PathDirection d = directions.get(i);
            if (isDirectionOfFollowLine(d.getType())) {
                if (hasFollowingLine) { // i.e. the closest follow line
                    newDirections.add(d);
                    hasFollowingLine = false;
                }
            } else {
                newDirections.add(d);
                hasFollowingLine = true;
            }
        }
        return newDirections;
    }

    public boolean isDirectionOfFollowLine(PathDirection.PathDirectionType type) {
        // Ten types count as follow-line; any other type, such as CHANGE_LEVEL, ends a run.
        return type == PathDirection.PathDirectionType.GO_STRAIGHT ||
                type == PathDirection.PathDirectionType.TURN_LEFT ||
                type == PathDirection.PathDirectionType.TURN_RIGHT ||
                type == PathDirection.PathDirectionType.TURN_SLIGHT_LEFT_AND_KEEP_STRAIGHT ||
                type == PathDirection.PathDirectionType.TURN_SLIGHTLY_RIGHT_AND_KEEP_STRAIGHT ||
                type == PathDirection.PathDirectionType.ROTATE_LEFT ||
                type == PathDirection.PathDirectionType.ROTATE_RIGHT ||
                type == PathDirection.PathDirectionType.ROTATE_BACK ||
                type == PathDirection.PathDirectionType.PREPARE_TURN_LEFT ||
                type == PathDirection.PathDirectionType.PREPARE_TURN_RIGHT;
    }


    public void populateHeader() {
        Plog.v("Creating route header");
        // Each failure branch below sends cancelRoute to the listeners and returns. This happens
        // when the poi manager is missing, when the selected poi is missing or invalid, or when
        // the first group has no pois.
        PoiManager poiManager = Pointr.getPointr().getPoiManager();
        if (poiManager == null) {
            Plog.e("Cannot access poi manager, will not perform routing");
            action = RouteScreenAction.cancelRoute;
            notifyRouteActionClicked();
            return;
        }
        if (poiManager.getSelectedPoi() == null || !poiManager.getSelectedPoi().isContainerValid()) {
            Plog.e("No poi selected, cannot perform routing without destination");
            action = RouteScreenAction.cancelRoute;
            notifyRouteActionClicked();
            return;
        }
        // Only the first group of the selected poi supplies the name and the icon.
        PoiGroup group = poiManager.getSelectedPoi().getPoiGroupList().get(0);

        if(group.getPoiList().isEmpty()) {
            Plog.e("Cannot access poi");
            action = RouteScreenAction.cancelRoute;
            notifyRouteActionClicked();
            return;
        }

        String name = group.getName();
        // The icon comes from the first poi in that group.
        int defaultPoiImageRes = group.getPoiList().get(0).getDefaultPoiImage();
        routeScreenHeaderView.addDestinationLabel(name);
        routeScreenHeaderView.addDestinationIcon(defaultPoiImageRes);

        routeScreenHeaderView.setWillNotCacheDrawing(true);
    }

    public void populateDirectionsList() {

        // With no path, nothing is drawn and no action is sent, unlike the failure branches of
        // populateHeader.
        if (path == null) {
            Plog.e("path is not available, could not route");
            return;
        }

        // Divides by 60 and rounds up; for example, 125 gives 125 / 60.0 = 2.08, which rounds up
        // to 3 and shows "3min", while 0 shows "0min".
        totalTime = (int) Math.ceil(path.getTravelTime() / 60.0);
        String text = String.valueOf(totalTime) + "min";
        routeScreenHeaderView.addTravelTime(text);

        ArrayList<PathDirection> list = optimizeDirections(path.getDirections());
        // The times line up by index with the shortened list, not with path.getDirections().
        List<Integer> travels = calculateTravelTimeList(list, path);
        adapter = new RouteDirectionsListItem(getActivity(), R.layout.route_list_item, list, travels);
        if (isStartPointSet) {
            adapter.setStartPoint(startPointName, startPointImageRes);
        }else{
            adapter.setStartPoint(null, null);
        }
        listView.setAdapter(adapter);
        // divider height of 1dp in pixels
        float dpHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getContext().getResources().getDisplayMetrics());
        listView.setDividerHeight((int) dpHeight);

        // scroll to bottom of "route screen"
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(adapter.getCount() - 1);
            }
        });
    }

    /**
     * Calculates a travel time in minutes for each direction. Directions of type change level or
     * change facility get the travel time from the start of the path up to their start node,
     * all other directions get 0.
     *
     * @param list list of Path directions
     * @param pathFromRoot path object used for the travel time calculation
     * @return list of Integers where each one is a travel time for the direction at the same index
     */
    public List<Integer> calculateTravelTimeList(final List<PathDirection> list, final Path pathFromRoot) {
        List<Integer> result = new ArrayList<>();
        if (pathFinder == null) {
            Plog.e("cannot access pathfinder, so travel times cannot be calculated");
            // Returns 0 for every direction.
            result.addAll(java.util.Collections.nCopies(list.size(), 0));
            return result;
        }

        for (int i = 0 ; i < list.size(); i++) {

            PathDirection pathDirection = list.get(i);

            // Only CHANGE_LEVEL and CHANGE_FACILITY directions ask the path finder.
            if ((pathDirection.getType() != PathDirection.PathDirectionType.CHANGE_LEVEL)
                    && (pathDirection.getType() != PathDirection.PathDirectionType.CHANGE_FACILITY)) {
                result.add(0);
            }
            else {
                // The distance from the path start to the direction's start node is divided by 60
                // and rounded up; for example, 130 gives 2.17, which becomes 3.
                int distance = (int) Math.ceil(pathFinder.pathDistance(pathFromRoot, pathDirection.getStartNode()) / 60.0f);
                result.add(distance);
            }
        }
        return result;
    }

    /**
     * Shows or hides the start controls and switches the back text between hide and cancel.
     */
    public void adaptToNewContainerFragmentState(boolean decide) {
        // All three controls are null until onViewCreated, so an earlier call does nothing;
        // onViewCreated then applies the stored flag.
        if (startImage != null && startView != null && backView != null) {
            if (decide) {
                startImage.setVisibility(View.INVISIBLE);
                startView.setVisibility(View.INVISIBLE);
                backView.setBackText(getString(R.string.route_screen_hide));
            } else {
                startImage.setVisibility(View.VISIBLE);
                startView.setVisibility(View.VISIBLE);
                backView.setBackText(getString(R.string.route_screen_cancel));
            }
        }
    }

    // notifies each listener of the current action on its own thread
    private synchronized void notifyRouteActionClicked() {
        // Reads action once, so every listener gets the same value even if another click changes
        // it meanwhile.
        if (listeners != null) {
            final RouteScreenAction currentAction = action;
            final List<Listener> snapshot;
            synchronized (listeners) {
                // Copies the list under its lock, so listeners can add or remove themselves while
                // delivery runs.
                snapshot = new ArrayList<>(listeners);
            }
            for (Listener s : snapshot) {
                Plog.v("Notifying "+s.getClass().getSimpleName()+" with action : "+currentAction);
                // A new thread per listener means callbacks run off the UI thread, in no
                // guaranteed order. An exception is logged and does not reach the other listeners.
                new Thread(() -> {
                    try {
                        s.onButtonClickedForRouteAction(currentAction);
                        Plog.v("Done notifying"+s.getClass().getSimpleName());
                    } catch (Exception e) {
                        Plog.w("Exception while notifying - "+e.getMessage());
                        e.printStackTrace();
                    }
                }).start();
            }
        }
    }

    public void addListener(Listener listener) {
        if (listeners != null) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(Listener listener) {
        if (listeners != null) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * onButtonClickedForRouteAction is called on a background thread created by
     * notifyRouteActionClicked.
     */
    public interface Listener {

        void onButtonClickedForRouteAction(RouteScreenAction action);
    }

    public enum RouteScreenAction {
        /**
         * startPathfinding comes from the start text or image. hideRoute comes from the back
         * control while pathfinding is active. cancelRoute comes from the back control while it is
         * inactive, or from a populateHeader failure.
         */
        startPathfinding, cancelRoute, hideRoute
    }

}
