/*
 * Models a point of interest on the map: its identifier, position, outline, searchable text, extra
 * data, zoom range and display flags, with its display text localized on demand. The getters for
 * name, description, keywords and extra data first look in a per-locale translation map. That map
 * is keyed by the preferred language of the current user session, which is read lazily through the
 * Pointr user manager and cached in the object. A default icon is chosen once and cached: search
 * keywords are tried first, then type, then name, and a generic drawable is the last resort.
 * Instances come from the raw-data constructor, from a MapRegion portal, or by copying an existing
 * Poi.
 */
package com.brabevel.core.dataaccess.models.poi;

import com.brabevel.MapRegion;
import com.brabevel.core.R;
import com.brabevel.core.dataaccess.datamanager.models.Point;
import com.brabevel.core.dataaccess.models.BaseDataModel;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.UserManager;
import com.brabevel.core.management.UserSession;
import com.brabevel.core.map.ui.MapDrawable;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.positioning.model.Location;
import com.brabevel.core.positioning.model.PositioningTypes;
import com.brabevel.core.utils.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * As a UserManager.Listener it reacts only to preferred-language changes, by re-reading the
 * session language; session replacement callbacks are ignored.
 */
public class Poi extends BaseDataModel<Poi> implements UserManager.Listener, MapDrawable {

    /* extra data translation details */
    private static final String TRANSLATION_PREFIX = "extradata_";

    private String                            description;
    private String                            id;
    private String                            name;
    private Location                          location;
    /**
     * Map-space points built from the x/y of each absoluteRegion entry, in the same order, by the
     * raw-data constructor.
     */
    private List<Point>                       region;
    private String                            searchDescription;
    private List<String>                      searchKeywords;
    /**
     * When not supplied, this holds the name with accents stripped by StringUtil.
     */
    private String                            searchName;
    private boolean                           isPortal;
    /**
     * Untranslated extra data; getExtraData returns this only when the current locale has no
     * prefixed extra-data translations.
     */
    private Map<String, String>               extraData;
    private List<String>                      keywords;
    private List<Location>                    absoluteRegion;

    /* flag for difining the view of a POI*/
    private boolean                           isRotatable;
    private boolean                           isInteractive;
    private String                            type;
    private String                            searchType;
    /**
     * Cached preferred language of the session, such as "en_GB"; the translation lookups also try
     * the part before the first underscore.
     */
    private String currentLangCode;
    /**
     * Set to true only after a session was found, even if its language was null; until then every
     * translation lookup calls setupLanguageCode again.
     */
    private boolean isCheckedLanguageCode = false;

    /* the translation values for the POI fields. data is in `locale -> field -> value` format */
    /* * * For any extra filed in self-translation you will have to add the TRANSLATION_PREFIX * * * */
    private Map<String, Map<String, String>>  translations;

    private ZoomLevel minZoomLevel;
    private ZoomLevel maxZoomLevel;

    /**
     * Shallow copy: lists, maps and location are shared with the source, not duplicated. Keywords,
     * searchType, absoluteRegion, translations, zoom levels and the icon cache are not taken over,
     * so the zoom getters report out and in, and getName reads the raw name.
     */
    public Poi( Poi poi ) {
        super();
        this.description = poi.description;
        this.id = poi.id;
        this.name = poi.name;
        this.type = poi.type;
        this.location = poi.location;
        this.region = poi.region;
        this.searchDescription = poi.searchDescription;
        this.searchKeywords = poi.searchKeywords;
        this.searchName = poi.searchName;
        this.isPortal = poi.isPortal;
        this.extraData = poi.extraData;
        this.isInteractive = poi.isInteractive;
        this.isRotatable = poi.isRotatable;
    }

    /**
     * Builds a portal Poi from a MapRegion. Type comes from its description, id from its category,
     * name from its id, and search keywords from its tags.
     */
    public Poi( MapRegion portal ) {
        super();
        this.type = portal.description;
        this.id =  String.valueOf(portal.category);
        this.name = portal.id;
        this.searchName = portal.label;
        // A missing label falls back to the portal id with accents stripped.
        if( this.searchName == null ) {
            this.searchName = StringUtil.stripAccents(portal.id);
        }
        this.searchKeywords = portal.tags;

        // With a null minCorner, location stays null; getX, getY, getLatitude and the other
        // location getters then return their -1 or INVALID_* values.
        if( portal.minCorner != null ) {
            this.location = new Location(portal.minCorner.x, portal.minCorner.y, portal.count, portal.sortOrder, portal.version);
        } else {
            Plog.e("Invalid portal - null start Poi. Cannot parse location for Poi.");
        }

        // treat it as a portal, in any case
        this.isPortal = true;

        /* fall back to the default zoom levels */
        if( getMaxZoomLevel() == null ) {
            setMaxZoomLevel(ZoomLevel.in);
        }
        if( getMinZoomLevel() == null ) {
            setMinZoomLevel(ZoomLevel.out);
        }
    }

    /**
     * Raw-data constructor used for parsed POIs and by copy(). The location is built from the x/y,
     * lat/lng, level, venue and facility values, and region is derived from absoluteRegion.
     */
    public Poi( String id, float startX, float startY, double lat, double lng, int level, int venueId, int facilityId, String name, String searchName,
                String description, String searchDescription, List<String> keywords, List<String> searchKeywords,
                String type, String searchType, boolean isPortal, Map<String, String> extraData, List<Location> absoluteRegion,
                Map<String, Map<String, String>> translations,
                ZoomLevel minZoomLevel, ZoomLevel maxZoomLevel ) {

        super();

        /* set it initially to -888 to start the image search */
        this.defaultPoiImageId = INITIAL_IMAGE_ID;

        this.id = id;
        this.location = new Location(startX, startY, lat, lng, level, venueId, facilityId);
        this.name = name;
        this.searchName = searchName;
        // getName() here returns the raw name, because translations is only assigned later in this
        // constructor, so the lookup stops at its null check before touching the user manager.
        if( this.searchName == null ) {
            this.searchName = StringUtil.stripAccents(getName());
        }
        this.description = description;
        this.searchDescription = searchDescription;
        this.keywords = keywords;
        this.searchKeywords = searchKeywords;
        this.type = type;
        this.searchType = searchType;
        this.isPortal = isPortal;
        this.extraData = extraData;
        this.absoluteRegion = absoluteRegion;
        // Region is derived from the absoluteRegion just assigned; a null absoluteRegion gives an
        // empty list, not null.
        this.region = getPointRegionFromAbsoluteRegion(absoluteRegion);
        this.translations = translations;

        /* start minZoom level */
        this.minZoomLevel = minZoomLevel;

        /* start maxZoom level */
        this.maxZoomLevel = maxZoomLevel;

        if( getMaxZoomLevel() == null ) {
            setMaxZoomLevel(ZoomLevel.in);
        }
        if( getMinZoomLevel() == null ) {
            setMinZoomLevel(ZoomLevel.out);
        }
    }

    /**
     * Projects each Location to a Point with its x and y, keeping the order, so three corners give
     * three points. Null input yields an empty ArrayList.
     */
    private List<Point> getPointRegionFromAbsoluteRegion( List<Location> absoluteRegion ) {
        List<Point> region = new ArrayList();

        if( absoluteRegion == null ) {
            return region;
        }

        for( Location location : absoluteRegion ) {
            region.add( new Point(location.getX(), location.getY()) );
        }

        return region;
    }

    /**
     * Cached icon drawable. INITIAL_IMAGE_ID means no search has run yet. After getDefaultPoiImage
     * it always holds a real drawable id.
     */
    private int defaultPoiImageId = INITIAL_IMAGE_ID;

    /**
     * Returned by the icon deciders when nothing matched; getDefaultPoiImage swaps it for the
     * generic icon.
     */
    private static final int INVALID_IMAGE_ID = -999;
    private static final int INITIAL_IMAGE_ID  = -888;


    public String getId() {
        return id;
    }

    public Location getLocation() {
        return location;
    }

    @Deprecated
    public Location getPosition() {
        return location;
    }

    /**
     * Returns the translated "name" for the current language if any, else the raw name, so the
     * result can change when the user's language changes.
     */
    public String getName() {
        // try for translation
        String translation = getTranslationOrNullFor("name");
        return (translation != null)
                ? (translation)
                : (name);
    }

    public String getDescription() {
        // try for translation
        String description = getTranslationOrNullFor("description");
        return (description != null)
                ? (description)
                : (this.description);
    }

    /**
     * A translated "keywords" value is a single string split on '-', '.' and ','. For example,
     * "coffee,,tea-snack" gives [coffee, tea, snack]. Spaces are kept, so "coffee, tea" gives
     * [coffee, " tea"]. Without a translation, the raw keyword list is returned and may be null.
     */
    public List<String> getKeywords() {
        // try for translation
        String keywords = getTranslationOrNullFor("keywords");

        if( keywords != null ) {
            String[] optionsArray = keywords.split("-|\\.|,");
            List<String> stringOptions = new ArrayList<>(Arrays.asList(optionsArray));
            // Consecutive or leading separators leave empty strings that split keeps; this drops
            // every one of them.
            stringOptions.removeAll(Collections.singleton(""));

            return stringOptions;
        } else {
            return this.keywords;
        }
    }

    public String getType() {
        return type;
    }

    public boolean isPortal() {
        return isPortal;
    }

    @Override
    public boolean isRotatable() {
        return isRotatable;
    }

    @Override
    public boolean isInteractive() {
        return isInteractive;
    }

    public void setIsRotatable( boolean isRotatable ) {
        this.isRotatable = isRotatable;
    }

    public void setIsInteractive( boolean isInteractive ) {
        this.isInteractive = isInteractive;
    }

    /**
     * Never returns null: an unset minimum is reported as out, and an unset maximum in
     * getMaxZoomLevel as in.
     */
    @Override
    public ZoomLevel getMinZoomLevel() {
        return minZoomLevel==null? ZoomLevel.out:minZoomLevel;
    }

    public void setMinZoomLevel(ZoomLevel minZoomLevel) {
        this.minZoomLevel = minZoomLevel;
    }

    @Override
    public ZoomLevel getMaxZoomLevel() {
        return maxZoomLevel==null? ZoomLevel.in:maxZoomLevel;
    }

    public void setMaxZoomLevel(ZoomLevel maxZoomLevel) {
        this.maxZoomLevel = maxZoomLevel;
    }

    /**
     * Self-translated extra data lives in the locale map under keys that start,
     * case-insensitively, with TRANSLATION_PREFIX. The prefix is cut off and the rest of the key
     * is kept as written, so "ExtraData_Hours" becomes "Hours". If no such key exists, the raw
     * extraData is returned, which may be null.
     */
    public Map<String, String> getExtraData() {
        // lookup for self-translated extra data
        Map<String, String> translatedExtraData = getTranslationMapOrNull();
        if( translatedExtraData != null ) {
            // extract relevant extra data entries
            Map<String, String> size = new HashMap<>();

            for( String key : translatedExtraData.keySet() ) {
                if( key.toLowerCase().startsWith(TRANSLATION_PREFIX) ) {
                    // The substring uses the prefix length, so only the first ten characters are
                    // removed whatever their case.
                    size.put(key.substring(TRANSLATION_PREFIX.length()), translatedExtraData.get(key));
                }
            }
            if( size.size() > 0 ) {
                // Returns a fresh HashMap built on each call, so edits to it do not reach the
                // translations.
                return new HashMap<>(size);
            }
        }

        return extraData;
    }

    public List<Point> getRegion() {
        return region;
    }

    public List<Location> getAbsoluteRegion() {
        return absoluteRegion;
    }

    @Override
    public String getIdentifier() {
        return id;
    }

    @Override
    public float getX() {
        // Returns -1 for both x and y when there is no location, for example for a portal built
        // without a minCorner.
        if (getLocation() != null) {
            return getLocation().getX();
        }
        return -1;
    }

    @Override
    public float getY() {
        if (getLocation() != null) {
            return getLocation().getY();
        }
        return -1;
    }

    public double getLatitude() {
        // Latitude and longitude use PositioningTypes.INVALID_GEO_POSITION rather than -1 when
        // there is no location.
        if (getLocation() != null) {
            return getLocation().getLatitude();
        }
        return PositioningTypes.INVALID_GEO_POSITION;
    }

    public double getLongitude() {
        if (getLocation() != null) {
            return getLocation().getLongitude();
        }
        return PositioningTypes.INVALID_GEO_POSITION;
    }

    public Integer getLevel() {
        return getLocation() != null ? getLocation().getLevel() : PositioningTypes.INVALID_LEVEL;
    }

    public Integer getVenueId() {
        return getLocation() != null ? getLocation().getVenueId() : PositioningTypes.INVALID_VENUE;
    }

    public Integer getFacilityId() {
        return getLocation() != null ? getLocation().getFacilityId() : PositioningTypes.INVALID_FACILITY;
    }

    public String getSearchDescription() {
        return searchDescription;
    }

    public List<String> getSearchKeywords() {
        return searchKeywords;
    }

    public String getSearchName() {
        return searchName;
    }

    public String getSearchType() {
        return searchType;
    }

    public void setExtraData( Map<String, String> extraData ) {
        this.extraData = extraData;
    }

    /**
     * Creates a new Poi through the raw-data constructor. Name, description, keywords and extra
     * data come from the translated getters, so the copy stores the text of the current language
     * as its raw values. The same translations map and absoluteRegion list are passed on, not
     * duplicated, and region is rebuilt from absoluteRegion.
     */
    public Poi copy() {
        return new Poi(getId(), getX(), getY(), getLatitude(), getLongitude(), getLevel(), getVenueId(), getFacilityId(),
                getName(), getSearchName(), getDescription(), getSearchDescription(), getKeywords(),
                getSearchKeywords(), getType(), getSearchType(), isPortal(), getExtraData(), absoluteRegion, translations, getMinZoomLevel(), getMaxZoomLevel());
    }

    public int getGenericIconId() {
        return R.drawable.icon_generic;
    }

    /**
     * Lazily resolves the icon on first call and caches it. A failed search is replaced by the
     * generic icon, so later calls neither search again nor return the sentinel.
     */
    public int getDefaultPoiImage() {
        if (defaultPoiImageId == INITIAL_IMAGE_ID) {
            findDefaultImageForPoi();
        }
        if( defaultPoiImageId == INVALID_IMAGE_ID ) {
            defaultPoiImageId = R.drawable.icon_generic;
        }
        return defaultPoiImageId;
    }

    /**
     * Each later decider runs only if the previous one returned INVALID_IMAGE_ID. The name used is
     * the translated one, so the icon can depend on the language active at the first call.
     */
    private void findDefaultImageForPoi() {
        // try keywords first, then the type, then the name
        defaultPoiImageId = decideOnIconImageBasedOnKeyword(getSearchKeywords());
        defaultPoiImageId = (defaultPoiImageId != INVALID_IMAGE_ID) ? defaultPoiImageId : decideOnIconImageBasedOnType(getType());
        defaultPoiImageId = (defaultPoiImageId != INVALID_IMAGE_ID) ? defaultPoiImageId : decideOnIconImageBasedOnName(getName());
    }

    /**
     * Uses exact, case-sensitive List.contains, so "Coffee" does not match "coffee". The checks
     * run top to bottom and the first hit wins, which fixes precedence. For example, a list with
     * "up" and "escalator" gets escalator_up.
     */
    private int decideOnIconImageBasedOnKeyword( List<String> searchKeyWords ) {

        // if search keywords are null, try to fetch the generic keywords
        if( searchKeyWords == null ) {
            /* fetch generic keywords */
            searchKeyWords = getKeywords();
            // Only a null search-keyword list falls back to getKeywords. An empty but non-null
            // list skips that fallback and ends with INVALID_IMAGE_ID.
            if( searchKeyWords == null || searchKeyWords.isEmpty() ) {
                return INVALID_IMAGE_ID;
            }
        }

        // take decisions
        if (searchKeyWords.contains("baby"))
            return R.drawable.baby_change;
        if (searchKeyWords.contains("prayer"))
            return R.drawable.chapel;
        if (searchKeyWords.contains("femaletoilet"))
            return R.drawable.female_toilets;
        if (searchKeyWords.contains("maletoilet"))
            return R.drawable.male_toilets;
        if (searchKeyWords.contains("unisextoilets"))
            return R.drawable.toilets;
        if (searchKeyWords.contains("accessibletoilet"))
            return R.drawable.prm_toilets;
        if (searchKeyWords.contains("hotel"))
            return R.drawable.hotel;
        if (searchKeyWords.contains("checkin"))
            return R.drawable.check_in;
        if (searchKeyWords.contains("help"))
            return R.drawable.help;
        if (searchKeyWords.contains("custom"))
            return R.drawable.security_control;
        if (searchKeyWords.contains("gate"))
            return R.drawable.security_gate;
        if (searchKeyWords.contains("security"))
            return R.drawable.security;
        if (searchKeyWords.contains("carpark"))
            return R.drawable.car_park;
        if (searchKeyWords.contains("luggage") ||
                searchKeyWords.contains("bags"))
            return R.drawable.luggage_reclaim;
        if (searchKeyWords.contains("seating"))
            return R.drawable.seating;
        if (searchKeyWords.contains("atm"))
            return R.drawable.atm;
        if (searchKeyWords.contains("cash"))
            return R.drawable.coin_machines;
        if (searchKeyWords.contains("information"))
            return R.drawable.information;
        if (searchKeyWords.contains("internet"))
            return R.drawable.internet_point;
        if (searchKeyWords.contains("post"))
            return R.drawable.post_box;
        if (searchKeyWords.contains("telephone"))
            return R.drawable.telephone;
        if (searchKeyWords.contains("ticket"))
            return R.drawable.tickets;
        if (searchKeyWords.contains("trolley"))
            return R.drawable.trolley;
        if (searchKeyWords.contains("left"))
            return R.drawable.entrance_left;
        if (searchKeyWords.contains("right"))
            return R.drawable.entrance_right;
        if (searchKeyWords.contains("down"))
            return R.drawable.escalator_down;
        if (searchKeyWords.contains("up"))
            return R.drawable.escalator_up;
        if (searchKeyWords.contains("escalator"))
            return R.drawable.escalator;
        if (searchKeyWords.contains("lift"))
            return R.drawable.lift;
        if (searchKeyWords.contains("stairs"))
            return R.drawable.stairs;
        if (searchKeyWords.contains("alcohol"))
            return R.drawable.alcohol;
        if (searchKeyWords.contains("cocktail"))
            return R.drawable.cocktail;
        if (searchKeyWords.contains("coffee"))
            return R.drawable.coffee;
        if (searchKeyWords.contains("exchange"))
            return R.drawable.currency;
        if (searchKeyWords.contains("fastfood"))
            return R.drawable.fast_food;
        if (searchKeyWords.contains("gift"))
            return R.drawable.gift;
        if (searchKeyWords.contains("restaurant") ||
                searchKeyWords.contains("food"))
            return R.drawable.restaurant;
        if (searchKeyWords.contains("bag"))
            return R.drawable.shopping_bag;
        if (searchKeyWords.contains("store"))
            return R.drawable.store;
        // "busstop" is tested before "bus", so a list holding both gets the bus-stop icon.
        if (searchKeyWords.contains("busstop"))
            return R.drawable.bus_stop;
        if (searchKeyWords.contains("bus"))
            return R.drawable.bus;
        if (searchKeyWords.contains("taxi") ||
                searchKeyWords.contains("car"))
            return R.drawable.taxi_point;
        if (searchKeyWords.contains("train"))
            return R.drawable.train;

        if (searchKeyWords.contains("ramp"))
            return R.drawable.ramp;
        if (searchKeyWords.contains("arrival"))
            return R.drawable.arrivals;


        return INVALID_IMAGE_ID;
    }

    /**
     * Normalizes the name with StringUtil and then runs substring checks in order. The first
     * branch whose text appears anywhere in the name wins, and no match yields INVALID_IMAGE_ID.
     */
    private int decideOnIconImageBasedOnName( String name ) {
        int image;

        name = StringUtil.removeSpaceDashUnderScoreAndUncapitalize( name );

        // take decisions
        if( name.contains("busstop") ) {
            image = R.drawable.bus_stop;
        } else if( name.contains("arrival") ) {
            image = R.drawable.arrivals;
        } else if( name.contains("babychange") ) {
            image = R.drawable.baby_change;
        } else if( name.contains("accessible") ||
                name.contains("disabled")) {
            image = R.drawable.prm_toilets;
        } else if( name.contains("trolley") ) {
            image = R.drawable.trolley;
        } else if( name.contains("coffee") ||
                name.contains("cafe") ) {
            image = R.drawable.coffee;
        } else if( name.contains("concierge") ||
                   name.contains("reception") ) {
            image = R.drawable.information;
        } else if( name.contains("carpark") ) {
            image = R.drawable.car_park;
        } else if( name.contains("dining") ||
                   name.contains("diner") ||
                   name.contains("food") ) {
            image = R.drawable.restaurant;
        } else if( name.contains("toilets") ||
                   name.contains("toilet") ||
                   name.contains("restroom")) {
            image = R.drawable.toilets;
        } else if( name.contains("entrance") ||
                   name.contains("exit") ) {
            image = R.drawable.entrance_left;
        } else if( name.contains("taxi") ||
                   name.contains("cab") ){
            image = R.drawable.taxi_point;
        } else if( name.contains("canteen") ){
            image = R.drawable.fast_food;
        } else if( name.contains("seminar") ){
            image = R.drawable.conference_hall;
        } else if( name.contains("lecture") ){
            image = R.drawable.lecture_hall;
        } else if( name.contains("vending") ) {
            image = R.drawable.vending_machine;
        } else if( name.contains("study") ) {
            image = R.drawable.study_area;
        } else if( name.contains("meeting") ) {
            image = R.drawable.meeting_room;
        } else if( name.contains("itzone") ||
                   name.contains("dropinit") ||
                   name.contains("itservices") ) {
            image = R.drawable.it_zone;
        } else if( name.contains("carlocation") ) { //Location where the car is parked
            image = R.drawable.car;
        } else {
            image = INVALID_IMAGE_ID;
        }

        return image;
    }

    /**
     * Same approach as the name decider, with its own ordered list of substrings on the normalized
     * type.
     */
    private int decideOnIconImageBasedOnType( String type ) {
        /* remove spaces, dash, underscore and set to lower case */
        type = StringUtil.removeSpaceDashUnderScoreAndUncapitalize(type);

        int ret;

        // A toilet or restroom type is then split on whether it also mentions accessible/disable.
        // Branch order matters below: for example, a type containing "down" anywhere gets
        // escalator_down before "escalator" is tested.
        if( type.contains("toilets")
                || type.contains("restroom") )	{
            if( type.contains("accessible")
                    || type.contains("disable") ) {
                ret = R.drawable.prm_toilets;
            }
            else {
                ret = R.drawable.toilets;
            }
        }
        else if( type.contains("left") ) {
            ret = R.drawable.entrance_left;
        }
        else if( type.contains("right") ) {
            ret = R.drawable.entrance_right;
        }
        else if( type.contains("down") ) {
            ret = R.drawable.escalator_down;
        }
        else if( type.contains("up") ) {
            ret = R.drawable.escalator_up;
        }
        else if( type.contains("escalator") ) {
            ret = R.drawable.escalator;
        }
        else if( type.contains("regular") ) {
            ret = R.drawable.poi_marker_3x;
        }
        else if( type.contains("lift")
                || type.contains("servicelift") ) {
            ret = R.drawable.lift;
        }
        else if( type.contains("travelator") ) {
            ret = R.drawable.icon_generic;
        }
        else if( type.contains("stairs")
                || type.contains("angular")
                || type.contains("rotational") )  {
            ret = R.drawable.stairs;
        }
        else if( type.contains("security") ) {
            ret = R.drawable.security;
        }
        else if( type.contains("overlay")
                || type.contains("luggage")
                || type.contains("baggage")) {
            ret = R.drawable.luggage_reclaim;
        }
        else if(type.contains("securitycontrol")
                || type.contains("custom"))
        {
            ret = R.drawable.security_control;
        }
        else if(type.contains("bordercontrol")
                || type.contains("gate"))
        {
            ret = R.drawable.security_gate;
        }
        else if( type.contains("ramp") ) {
            ret = R.drawable.ramp;
        }
        else if( type.contains("steps") ) {
            ret = R.drawable.stairs;
        }
        else if( type.contains("train") ){
            ret = R.drawable.train;
        }
        else if( type.contains("food")
                || type.contains("restaurant")
                || type.contains("diner") ) {
            ret = R.drawable.restaurant;
        }
        else if( type.contains("shop") ) {
            ret = R.drawable.shopping_bag;
        }
        else if( type.contains("checkin") ) {
            ret = R.drawable.check_in;
        } else if( type.contains("carlocation") ) { //Location where the car is parked
            ret = R.drawable.car;
        } else if( type.contains("trolley") ) {
            ret = R.drawable.trolley;
        } else {
            ret = INVALID_IMAGE_ID;
        }

        return ret;
    }

    /**
     * Reads the preferred language from the current user session and caches it. It registers this
     * Poi as a user-manager listener on each run that reaches a user manager. It stops early,
     * leaving the flag false, when Pointr, the user manager or the session is missing, so the
     * setup is attempted again on a later lookup.
     */
    private void setupLanguageCode() {
        // ping user manager
        if( Pointr.getPointr() == null ) {
            // no Pointr instance - do not know which language to use
            Plog.e("Cannot setup language code - Pointr is null! Localisation will not work...");
            return;
        }

        UserManager userManager = Pointr.getPointr().getUserManager();

        if( userManager == null ) {
            Plog.e("Cannot setup language code - User Manager is null! Localisation will not work...");
            return;
        }

        // subscribe for listening for user session updates - this way update the preferred language
        userManager.addListener(this);

        UserSession session = userManager.getCurrentUserSession();

        if( session == null ) {
            Plog.w("Cannot setup language code - user session is null at the moment");
            return;
        }

        // Marking the language as checked stops further lazy setup; later changes arrive through
        // onPreferredLanguageUpdatedTo.
        currentLangCode = session.getPreferredLanguage();
        isCheckedLanguageCode = true;
    }

    /**
     * Runs setupLanguageCode on first use, and again on later uses until a session has been found.
     */
    private String getCurrentLangCode() {
        if( !isCheckedLanguageCode ) {
            setupLanguageCode();
        }
        return currentLangCode;
    }

    /**
     * Returns the whole map for the current language, or null. The exact code is tried first, then
     * the part before the first underscore; for example, "en_GB" tries "en_GB" and then "en".
     * Unlike getTranslationOrNullFor, an existing exact-locale map is returned even if the wanted
     * keys are only in the short-language map.
     */
    private  Map<String, String> getTranslationMapOrNull() {
        if( this.translations != null &&
                this.translations.size() > 0 &&
                getCurrentLangCode() != null &&
                getCurrentLangCode().length() > 0 ) {

            Map<String, String> map  = this.translations.get(getCurrentLangCode());

            if( map != null ) {
                return map;
            } else {
                int first_ = getCurrentLangCode().indexOf('_');
                // Requires the underscore to be after the first character, so a code like "_GB"
                // gets no short-language fallback.
                if( first_ > 0 ) {
                    String shortLanguage = getCurrentLangCode().substring(0, first_);

                    map  = this.translations.get(shortLanguage);

                    if( map != null ) {
                        return map;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Looks up one field in the translations, trying the full language code and then the short
     * one. With translations {"en": {"name": "Gate"}} and language "en_GB", "en_GB" is absent, the
     * underscore is at index 2, and "en" yields "Gate". Returns null when nothing matches or when
     * there are no translations or no language.
     */
    private  String getTranslationOrNullFor( String fieldName ) {
        if( this.translations != null &&
                this.translations.size() > 0 &&
                getCurrentLangCode() != null &&
                getCurrentLangCode().length() > 0 ) {

            Map<String, String> map  = this.translations.get(getCurrentLangCode());
            String translation;

            if( map != null ) {
                translation = map.get(fieldName);
                if (translation != null) {
                    return translation;
                }
            }

            // The fallback runs even when the full-locale map exists but lacks this field, so
            // fields can mix locales.
            int first_ = getCurrentLangCode().indexOf('_');
            if( first_ > 0 ) {
                String shortLanguage = getCurrentLangCode().substring(0, first_);
                map  = this.translations.get(shortLanguage);
                if (map != null) {
                    translation = map.get(fieldName);
                    if (translation != null) {
                        return translation;
                    }
                }
            }
        }

        return null;
    }

    @Override
    public void onPreferredLanguageUpdatedTo( String language ) {
        setupLanguageCode();
    }

    @Override
    public void onUserSessionUpdatedTo( UserSession session ) {
    }

    @Override
    public String toString() {
        // Lists the extra data as comma-separated key=value pairs; getExtraData is called again
        // for every entry, each call rebuilding any translated map.
        if (getExtraData() != null && getExtraData().size() > 0) {
            String extraDataString = "";
            for (String key : getExtraData().keySet())
                extraDataString += (key + "=" + getExtraData().get(key) + ",");
            // Safe because the size check above guarantees at least one "key=value," pair, so
            // there is always a trailing comma to remove.
            extraDataString = extraDataString.substring(0, extraDataString.length() - 1); // trim the last , character
            return "Poi (name=" + getName() + "x=" + getX() + ",y=" + getY() + ",lvl=" + getLevel() + ",description=" + getDescription() +
                    ",type=" + getType() + ",keywords=" + getKeywords() + ",extraData={" + extraDataString + "})";
        } else {
            return "Poi (name=" + getName() + "x=" + getX() + ",y=" + getY() + ",lvl=" + getLevel() + ",description=" + getDescription() +
                    ",type=" + getType() + ",keywords=" + getKeywords() + ")";
        }
    }

}
