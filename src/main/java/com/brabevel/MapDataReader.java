/*
 * Loads bundled map and module data from the app's assets. readMapData decodes one level's raster
 * image, trying JPEG then PNG, or unpacks a level's zipped tiles into the facility's private app
 * directory and returns the preview scales it found. readModuleData returns a module's JSON text
 * from the venue's asset folder, falling back to the asset root. Both rely on the Context that the
 * constructor's injection call fills in. Most failures are logged through Plog and end in a null
 * return, though some NotFoundExceptions reach the caller.
 */
package com.brabevel;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources.NotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.dependencyinjection.Dependency;
import com.brabevel.core.dependencyinjection.Injector;
import com.brabevel.core.dependencyinjection.ObjectFactory;
import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Venue;
import com.brabevel.core.nativecore.wrappers.Plog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads map and module data from the app's assets and resources, and unpacks map tiles into internal storage.
 */
@Singleton
public class MapDataReader {

    /** The class log identifier. */
    private static final String TAG = MapDataReader.class.getSimpleName();

    /** A default Charset UTF-8 object. */
    protected static final Charset utf8Charset = Charset.forName("UTF-8");

    /** This class's dependencies. */
    @Dependency
    protected Context context;

    /**
     * Instantiates a new map data reader.
     */
    public MapDataReader() {
        // Fills the @Dependency fields, context among them, before any method reads them, then
        // hands this instance to ObjectFactory keyed by MapDataReader.class.
        Injector.satisfyDependencies(this);
        ObjectFactory.mapClassToObject(MapDataReader.class, this);
    }

    private static void closeQuietly(InputStream stream) {
        try {
            stream.close();
        } catch (IOException e) {
            // do nothing
        }
    }

    /**
     * Resolves a resource id by name and type label within the app's own package; getIdentifier
     * gives 0 for no match, and any exception is mapped to 0 as well.
     */
    private int getResourceId(String resourceName, ResourceType resourceType) {
        try {
            String packageName = context.getPackageName();
            return context.getResources().getIdentifier(resourceName, resourceType.toString(), packageName);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns a Bitmap for RasterMap, a List<Float> of preview scales for TiledMap, or null when
     * the type is neither or the asset cannot be opened.
     */
    public final Object readMapData(DataType dataType, Venue venue, Facility facility, int mapLevel)
            throws NotFoundException {
        if (dataType != DataType.RasterMap && dataType != DataType.TiledMap) {
            Plog.w("Internal type error - requesting map but specified type is different (" + dataType + ")");
            return null;
        }

        Plog.v("Reading map data for " + venue + " and " + facility);

        AssetManager assetManager = context.getAssets();

        if (dataType == DataType.RasterMap) {
            // Raster levels sit at <venueId>/<facilityId>/level<N> in the assets, so venue 12,
            // facility 3, level 2 first tries 12/3/level2.jpg.
            String filename = venue.getVenueId() + "/" + facility.getFacilityId() + "/level" + mapLevel + ".jpg";
            try {
                // AssetManager.open throws an IOException for a missing asset, so an absent JPEG
                // is logged below and the PNG attempt follows.
                InputStream inputStream = assetManager.open(filename);
                if (inputStream != null) {
                    try {
                        // A stream that opens but does not decode yields a null bitmap, which is
                        // returned as is without trying the PNG.
                        return BitmapFactory.decodeStream(inputStream);
                    } finally {
                        closeQuietly(inputStream);
                    }
                }
            } catch (IOException e) {
                Plog.w("Exception while accessing raster maps - " + e.getLocalizedMessage());
            }
            // Reached only when the JPEG could not be opened; if the PNG is missing too, control
            // falls through to the final null return.
            try {
                // if jpg didnt work, try with png
                filename = venue.getVenueId() + "/" + facility.getFacilityId() + "/level" + mapLevel + ".png";
                InputStream inputStream = assetManager.open(filename);
                if (inputStream != null) {
                    try {
                        return BitmapFactory.decodeStream(inputStream);
                    } finally {
                        closeQuietly(inputStream);
                    }
                } else {
                    throw new NotFoundException();
                }
            } catch (IOException e) {
                Plog.w("Exception while accessing raster maps - " + e.getLocalizedMessage());
            }
        } else if (dataType == DataType.TiledMap) {
            Plog.v("Loading tiled map");
            String filename = venue.getVenueId() + "/" + facility.getFacilityId() + "/level" + mapLevel + ".zip";
            try {
                InputStream inputStream = assetManager.open(filename);
                if (inputStream != null) {
                    Set<Float> previewMapScales = new CopyOnWriteArraySet<Float>();
                    ZipInputStream zipFile = new ZipInputStream(inputStream);
                    try {
                        ZipEntry entry;
                        Plog.v("Opening zip");
                        while ((entry = zipFile.getNextEntry()) != null) {
                            if (!entry.isDirectory()) {
                                String name = entry.getName();

                                // Splitting on '_' and '.' turns 'preview_2000_3_4.jpg' into
                                // [preview, 2000, 3, 4, jpg] and 'preview_2000.jpg' into [preview,
                                // 2000, jpg]; a name with neither separator has one part, so
                                // reading index 1 throws and the outer catch ends the loop.
                                String[] splitName = name.split("[_.]");

                                String previewAsString = splitName[0];
                                String scaleAsString = splitName[1];
                                String tileXAsString = null;
                                String tileYAsString = null;
                                // MIN_VALUE marks a non-numeric scale part, which keeps it out of
                                // the returned scales while the image is still written.
                                int scale = Integer.MIN_VALUE;

                                try {
                                    scale = Integer.parseInt(scaleAsString);
                                } catch (NumberFormatException e1) {
                                    // do nothing
                                }
                                // For 'preview_2000.jpg' index 2 is the extension and index 3
                                // throws, so tileYAsString stays null and the entry is treated as
                                // a thumbnail below.
                                try {
                                    tileXAsString = splitName[2];
                                    tileYAsString = splitName[3];
                                } catch (ArrayIndexOutOfBoundsException e) {
                                    // do nothing
                                }

                                // Decodes the current entry straight from the zip stream;
                                // undecodable data gives null, handled through the
                                // NullPointerException catch further down.
                                Bitmap tile = BitmapFactory.decodeStream(zipFile);

                                try {
                                    // Output goes to the app-private directory named after the
                                    // facility id, then into a folder named by the first name
                                    // part.
                                    File mapRootDir = context.getDir(String.valueOf(facility.getFacilityId()),
                                            Context.MODE_PRIVATE);
                                    File previewDir = new File(mapRootDir, previewAsString);

                                    String filegName;
                                    File thumbnailFile;

                                    // A tile is stored at <preview>/<scale>/<x>_<y>, so
                                    // 'preview_2000_3_4.jpg' becomes preview/2000/3_4; an entry
                                    // without x and y becomes preview/thumbnail/thumbnail.
                                    if (tileXAsString != null && tileYAsString != null) {
                                        thumbnailFile = new File(previewDir, scaleAsString);
                                        filegName = tileXAsString + "_" + tileYAsString;
                                    } else {
                                        filegName = "thumbnail";
                                        thumbnailFile = new File(previewDir, filegName);
                                    }
                                    thumbnailFile.mkdirs();

                                    File thumbnailFile2 = new File(thumbnailFile, filegName);
                                    FileOutputStream fos = new FileOutputStream(thumbnailFile2);

                                    try {
                                        // Every image is re-encoded as JPEG at quality 90,
                                        // whatever its format in the archive; a null tile makes
                                        // this call throw.
                                        tile.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                                        fos.flush();
                                    } finally {
                                        fos.close();
                                        // After a failed decode the just-created empty file is
                                        // deleted here, then the NullPointerException is swallowed
                                        // and the loop goes on.
                                        if (tile == null) {
                                            thumbnailFile2.delete();
                                        }
                                    }

                                    // Skipped for a failed tile; getNextEntry closes any open
                                    // entry before moving to the next.
                                    zipFile.closeEntry();
                                } catch (NullPointerException e) {/* skipped when the tile can't be decoded */
                                }

                                // Runs outside the tile try, so a scale counts even if its image
                                // failed; a scale part of 2000 is stored as 2.0.
                                if (scale != Integer.MIN_VALUE) {
                                    previewMapScales.add((float) scale / 1000);
                                }
                            }
                        }
                        zipFile.close();
                    } catch (Exception e) {
                        // Any other failure, such as a malformed entry name or a write error,
                        // stops the loop here; scales collected up to then are still returned.
                        Plog.w("Failed to parse local map tiles - " + e.getLocalizedMessage());
                    } finally {
                        closeQuietly(zipFile);
                    }

                    // Sorted largest first, so collected scales {0.5, 2.0, 1.0} come back as [2.0,
                    // 1.0, 0.5]; an archive without numeric scales gives an empty list.
                    List<Float> scales = new ArrayList<Float>(previewMapScales);
                    Collections.sort(scales);
                    Collections.reverse(scales);

                    return scales;

                } else {
                    Plog.e("Couldn't find local map tile archive");
                    // Resources.NotFoundException is unchecked and not an IOException, so it
                    // leaves the method instead of being caught below.
                    throw new NotFoundException();
                }
            } catch (IOException e) {
                Plog.w("Exception while accessing raster maps - " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * Read data for module.
     *
     * @param dataType
     *            the data type of the module
     * @param venue
     *            the venue
     * @return the string
     * @throws NotFoundException
     *             the not found exception
     */
    public final String readModuleData(DataType dataType, Venue venue) throws NotFoundException {

        // A null venue reads <DataType>.json from the asset root; otherwise
        // <venueId>/<DataType>.json is tried first, with the root file as fallback.
        Integer venueId = null;

        if (venue != null) {
            venueId = venue.getVenueId();
        }

        String filename = dataType.toString() + ".json";

        StringBuilder resultSB = new StringBuilder();
        BufferedReader br = null;
        try {
            AssetManager assetManager = context.getAssets();
            InputStream is;

            if (venueId == null) {
                Plog.i("Reading data (no venue) for module (" + dataType.toString() + ")");
                is = assetManager.open(filename);

                if (is == null) {
                    Plog.w("Failed to open '" + filename + "'");
                    // try the raw resources instead
                    is = context.getResources().openRawResource(getResourceId(filename, ResourceType.RAW));
                    if (is == null) {
                        Plog.w("Failed to open raw resource '" + getResourceId(filename, ResourceType.RAW) + "'");
                        throw new NotFoundException();
                    }

                    Plog.i("Success - read data");
                }

                // Read default modules

                br = new BufferedReader(new InputStreamReader(is, utf8Charset));

                String line;

                // Lines are appended without separators, so the returned text has its line breaks
                // removed.
                while ((line = br.readLine()) != null) {
                    resultSB.append(line);
                }
            } else {
                // Read venue-specific modules
                Plog.i("Reading data for venue (" + venue.getVenueId() + ") for module (" + filename + ")");
                is = assetManager.open(venueId + "/" + filename);

                if (is == null) {
                    Plog.w("Failed to read data");
                } else {
                    Plog.i("Success - opened stream");

                    br = new BufferedReader(new InputStreamReader(is, utf8Charset));

                    // read file from is
                    String line;
                    while ((line = br.readLine()) != null) {
                        resultSB.append(line);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // A missing venue file raises FileNotFoundException, which this clause must catch
            // before the broader IOException clause; the root file is then read instead.
            Plog.w("FileNotFound exception while accessing file (" + filename + ") - " + e.getMessage()
                    + ". Will try asset manager now.");
            try {
                // try again from the root of the assets
                AssetManager assetManager = context.getAssets();
                InputStream is = assetManager.open(filename);

                if (is == null) {
                    throw new NotFoundException();
                }
                br = new BufferedReader(new InputStreamReader(is, utf8Charset));
                String line;

                while ((line = br.readLine()) != null) {
                    resultSB.append(line);
                }
            } catch (IOException e1) {
                // Thrown from within a catch clause, this bypasses the NotFoundException handler
                // below and reaches the caller; with a null venue the retry reopens the same
                // missing root file, so that case ends here too.
                throw new NotFoundException();
            }
        } catch (IOException e) {
            // Other read errors, such as a failure midway through readLine, give null and discard
            // any partial text.
            Plog.e("IO exception while accessing file (" + filename + ") - " + e.getMessage());
            return null;
        } catch (NotFoundException e) {
            // Only a NotFoundException raised inside the first try, such as from the raw-resource
            // branch, is turned into null here.
            Plog.e("Resource not found (" + filename + ") - " + e.getMessage());
            return null;
        } finally {
            // Closing the reader also closes the asset stream it wraps, whichever branch created
            // it.
            if (br != null) {

                try {
                    br.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }

        Plog.i("Read data of length " + resultSB.length());

        return resultSB.toString();
    }
}
