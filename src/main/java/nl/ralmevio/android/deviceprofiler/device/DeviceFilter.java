/*
 * Describes a device filter made of optional lower and upper API-level bounds plus allowed
 * screen-size and screen-density strings, and turns it into an SQL selection over the SDKVERSION,
 * SCREENSIZE and SCREENDPI columns or into a localized summary. The bounds use NO_API_LEVEL to
 * mean unset, and the two restriction lists are mutable state changed through setSizeRestriction,
 * setDpiRestriction and the live lists the getters return. buildSelection gathers placeholder
 * arguments into one shared list while its three builders run, so their call order fixes the
 * argument order. The private Parcel constructor and writeToParcel share a fixed field order.
 */
package nl.ralmevio.android.deviceprofiler.device;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.ralmevio.android.deviceprofiler.feature.profiler.R;

public class DeviceFilter implements Parcelable
{

    /**
     * Values kept in the restriction lists; toLocalizedString describes only entries equal to one
     * of these constants, while buildSelection passes any stored string through unchanged.
     */
    public static final String XXHDPI = "extra-extra high";
    public static final String XXXHDPI = "extra-extra-extra high";
    public static final String XHDPI = "extra high";
    public static final String HDPI = "high";
    public static final String MDPI = "medium";
    public static final String LDPI = "low";
    public static final String TVDPI = "tv";
    public static final String XLARGE = "extra large";
    public static final String LARGE = "large";
    public static final String NORMAL = "normal";
    public static final String SMALL = "small";

    /**
     * DEFAULT_MAX_API is the lowest value maxPossibleApiLevel can hold; DEFAULT_MIN_API is what
     * getMinPossibleApiLevel returns.
     */
    private static final int DEFAULT_MAX_API = 11;
    private static final int DEFAULT_MIN_API = 4;

    /**
     * Boxed, but comparing it with the int bound fields unboxes it, so those checks compare
     * numbers rather than references.
     */
    public static final Integer NO_API_LEVEL = -1;

    /**
     * Kept apart from the filter bounds and not used by buildSelection; it only grows, through the
     * constructor clamp and updateMaxPossibleApiLevel.
     */
    private int maxPossibleApiLevel;

    private int maxApiFilter;

    private int minApiFilter;

    private List<String> sizeRestrictions;

    private List<String> dpiRestrictions;

    public DeviceFilter()
    {
        this(DEFAULT_MAX_API);
    }

    /**
     * Clamps the ceiling to at least DEFAULT_MAX_API, so 8 becomes 11 and 19 stays 19, and starts
     * with no bounds and empty lists.
     */
    public DeviceFilter(int maxPossibleApiLevel)
    {
        this.maxPossibleApiLevel = Math.max(DEFAULT_MAX_API, maxPossibleApiLevel);
        this.maxApiFilter = NO_API_LEVEL;
        this.minApiFilter = NO_API_LEVEL;
        this.sizeRestrictions = new ArrayList<String>();
        this.dpiRestrictions = new ArrayList<String>();
    }

    /**
     * Reads in writeToParcel's order: the ceiling passes through the public constructor so the
     * clamp runs again, then the min and max bounds, then each list as a count followed by its
     * strings. The count sizes the array that readStringArray fills. The fixed-size Arrays.asList
     * view is copied into an ArrayList so setSizeRestriction and setDpiRestriction can still add
     * and remove.
     */
    private DeviceFilter(Parcel in)
    {
        this(in.readInt());
        minApiFilter = in.readInt();
        maxApiFilter = in.readInt();

        String[] sizes = new String[in.readInt()];
        in.readStringArray(sizes);
        this.sizeRestrictions = new ArrayList<String>(Arrays.asList(sizes));
        String[] dpis = new String[in.readInt()];
        in.readStringArray(dpis);
        this.dpiRestrictions = new ArrayList<String>(Arrays.asList(dpis));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Each list's size is written before its array because the Parcel constructor needs it to
        // allocate the array it reads into.
        dest.writeInt(maxPossibleApiLevel);
        dest.writeInt(minApiFilter);
        dest.writeInt(maxApiFilter);
        int size = sizeRestrictions.size();
        dest.writeInt(size);
        dest.writeStringArray(sizeRestrictions.toArray(new String[size]));
        size = dpiRestrictions.size();
        dest.writeInt(size);
        dest.writeStringArray(dpiRestrictions.toArray(new String[size]));
    }

    public int getMinApiFilter()
    {
        return minApiFilter;
    }

    public void setMinApiFilter(int minApi)
    {
        this.minApiFilter = minApi;
    }

    public int getMaxApiFilter()
    {
        return maxApiFilter;
    }

    public void setMaxApiFilter(int maxApi)
    {
        this.maxApiFilter = maxApi;
    }

    /**
     * True when any one restriction is set; a new filter gives false.
     */
    public boolean isFiltered()
    {
        return hasSizeRestrictions() || hasDpiRestrictions() || hasApiRestrictions();
    }

    private boolean hasApiRestrictions()
    {
        return minApiFilter != NO_API_LEVEL || maxApiFilter != NO_API_LEVEL;
    }

    private boolean hasSizeRestrictions()
    {
        return !sizeRestrictions.isEmpty();
    }

    /**
     * The first element is the selection clause, the remaining elements are its arguments.
     */
    public String[] buildSelection()
    {
        // The API clause is built first because buildApiSelection decides on parentheses by
        // checking whether the shared list is non-empty, which then reflects only its own
        // arguments. Each builder adds arguments in the order of its placeholders and the clauses
        // are joined in that same order, so they line up: min 8 with sizes small and large give
        // "(SDKVERSION >= ?) AND (SCREENSIZE = ? OR SCREENSIZE = ?)" followed by "8", "small",
        // "large".
        ArrayList<String> selectionArguments = new ArrayList<String>();
        String minMaxApiSelection = buildApiSelection(selectionArguments);
        String sizeSelection = buildSizeSelection(selectionArguments);
        String dpiSelection = buildDpiSelection(selectionArguments);

        StringBuilder selection = new StringBuilder();
        if (!minMaxApiSelection.isEmpty()) {
            selection.append(minMaxApiSelection);
        }
        if (!sizeSelection.isEmpty()) {
            if (selection.length() > 0) {
                selection.append(" AND ");
            }
            selection.append(sizeSelection);
        }
        if (!dpiSelection.isEmpty()) {
            if (selection.length() > 0) {
                selection.append(" AND ");
            }
            selection.append(dpiSelection);
        }

        String[] selectionArgumentArray;
        int selectionArgumentCount = selectionArguments.size();
        if (selectionArgumentCount > 0) {
            // One slot for the clause plus one per argument; three arguments give an array of
            // length four.
            selectionArgumentArray = new String[1 + selectionArgumentCount];
            selectionArgumentArray[0] = selection.toString();
            for (int i = 0; i < selectionArgumentCount; i++) {
                selectionArgumentArray[i + 1] = selectionArguments.get(i);
            }
        } else {
            // With no restrictions the result is a single null element, a null selection that
            // Android query methods read as no filter.
            selectionArgumentArray = new String[] {
                    null
            };
        }

        return selectionArgumentArray;
    }

    private String buildDpiSelection(ArrayList<String> selectionArguments)
    {
        StringBuilder dpiSelection = new StringBuilder();

        // The list has just been added to, so " OR " follows every term and the trailing four
        // characters are cut below; densities high and low give "(SCREENDPI = ? OR SCREENDPI =
        // ?)".
        for (String dpi : dpiRestrictions) {
            dpiSelection.append("SCREENDPI");
            dpiSelection.append(" = ?");
            selectionArguments.add(dpi);
            if (!selectionArguments.isEmpty()) {
                dpiSelection.append(" OR ");
            }
        }
        if (hasDpiRestrictions()) {
            dpiSelection.delete(dpiSelection.length() - 4, dpiSelection.length());
            dpiSelection.insert(0, '(');
            dpiSelection.append(')');
        }
        return dpiSelection.toString();
    }

    /**
     * Same construction as buildDpiSelection over SCREENSIZE; terms follow list order, which is
     * the order sizes were enabled.
     */
    private String buildSizeSelection(ArrayList<String> selectionArguments)
    {
        StringBuilder sizeSelection = new StringBuilder();

        for (String size : sizeRestrictions) {
            sizeSelection.append("SCREENSIZE");
            sizeSelection.append(" = ?");
            selectionArguments.add(size);
            if (!selectionArguments.isEmpty()) {
                sizeSelection.append(" OR ");
            }
        }
        if (hasSizeRestrictions()) {
            sizeSelection.delete(sizeSelection.length() - 4, sizeSelection.length());
            sizeSelection.insert(0, '(');
            sizeSelection.append(')');
        }
        return sizeSelection.toString();
    }

    /**
     * Joins the two bounds with AND only when both are set; min 8 and max 10 give "(SDKVERSION >=
     * ? AND SDKVERSION <= ?)" with arguments "8" then "10".
     */
    private String buildApiSelection(ArrayList<String> selectionArguments)
    {
        StringBuilder minMaxApiSelection = new StringBuilder();
        if (getMinApiFilter() != NO_API_LEVEL) {
            minMaxApiSelection.append("SDKVERSION");
            minMaxApiSelection.append(" >= ?");
            selectionArguments.add(Integer.toString(getMinApiFilter()));
            if (getMaxApiFilter() != NO_API_LEVEL) {
                minMaxApiSelection.append(" AND ");
            }
        }
        if (getMaxApiFilter() != NO_API_LEVEL) {
            minMaxApiSelection.append("SDKVERSION");
            minMaxApiSelection.append(" <= ?");
            selectionArguments.add(Integer.toString(getMaxApiFilter()));
        }
        if (!selectionArguments.isEmpty()) {
            minMaxApiSelection.insert(0, '(');
            minMaxApiSelection.append(')');
        }
        return minMaxApiSelection.toString();
    }

    /**
     * Enabling a size already present changes nothing and disabling an absent one is a no-op, so
     * this method never adds a duplicate.
     */
    public void setSizeRestriction(String size, boolean enabled)
    {
        if (enabled && !sizeRestrictions.contains(size)) {
            sizeRestrictions.add(size);
        } else if (!enabled) {
            sizeRestrictions.remove(size);
        }
    }

    public void setDpiRestriction(String dpi, boolean enabled)
    {
        if (enabled && !dpiRestrictions.contains(dpi)) {
            dpiRestrictions.add(dpi);
        } else if (!enabled) {
            dpiRestrictions.remove(dpi);
        }
    }

    /**
     * Returns the live list, not a copy; changes made through it change the filter.
     */
    public List<String> getSizeRestrictions()
    {
        return sizeRestrictions;
    }

    public List<String> getDpiRestrictions()
    {
        return dpiRestrictions;
    }

    /**
     * Labels appear in the fixed order of the constants, not list order, with commas inside a
     * group, a newline between groups and the bounds last as "min-max". For example, sizes large
     * and small with bounds 8 and 10 give the small label, a comma, the large label, a newline,
     * then "8-10".
     */
    public String toLocalizedString(Context context)
    {
        StringBuilder description = new StringBuilder();

        if (hasSizeRestrictions()) {
            addSizeDescription(context, description, SMALL, R.string.filter_small);
            addSizeDescription(context, description, NORMAL, R.string.filter_normal);
            addSizeDescription(context, description, LARGE, R.string.filter_large);
            addSizeDescription(context, description, XLARGE, R.string.filter_xlarge);
            // Drops the comma left after the last label.
            description.delete(description.length() - 1, description.length());
            if (hasDpiRestrictions() || hasApiRestrictions()) {
                description.append("\n");
            }
        }
        if (hasDpiRestrictions()) {
            addDpiDescription(context, description, LDPI, R.string.filter_ldpi);
            addDpiDescription(context, description, MDPI, R.string.filter_mdpi);
            addDpiDescription(context, description, TVDPI, R.string.filter_tvdpi);
            addDpiDescription(context, description, HDPI, R.string.filter_hdpi);
            addDpiDescription(context, description, XHDPI, R.string.filter_xhdpi);
            addDpiDescription(context, description, XXHDPI, R.string.filter_xxhdpi);
            addDpiDescription(context, description, XXXHDPI, R.string.filter_xxxhdpi);
            description.delete(description.length() - 1, description.length());
            if (hasApiRestrictions()) {
                description.append("\n");
            }
        }

        if (hasApiRestrictions()) {
            description.append(minApiFilter);
            description.append("-");
            description.append(maxApiFilter);
        }

        // Removes a trailing newline left when the last group added nothing after it. A filter
        // with no restrictions gives an empty description.
        if (description.length() > 0 && "\n".equals(description.substring(description.length() - 1))) {
            description.delete(description.length() - 1, description.length());
        }

        return description.toString();
    }

    /**
     * Appends the label and a comma only when the given constant is in the size list; the caller
     * removes the final comma.
     */
    private void addSizeDescription(Context aContext, StringBuilder aBuilder, String sizeCriterion,
            int sizeTextResource)
    {
        if (sizeRestrictions.contains(sizeCriterion)) {
            aBuilder.append(aContext.getString(sizeTextResource));
            aBuilder.append(",");
        }
    }

    private void addDpiDescription(Context aContext, StringBuilder aBuilder, String dpiCriterion, int dpiTextResource)
    {
        if (dpiRestrictions.contains(dpiCriterion)) {
            aBuilder.append(aContext.getString(dpiTextResource));
            aBuilder.append(",");
        }
    }

    private boolean hasDpiRestrictions()
    {
        return !dpiRestrictions.isEmpty();
    }

    public int getMaxPossibleApiLevel()
    {
        return maxPossibleApiLevel;
    }

    /**
     * Only ever raises the ceiling: with 19 stored, passing 15 keeps 19.
     */
    public void updateMaxPossibleApiLevel(int maxPossibleApiLevel)
    {
        this.maxPossibleApiLevel = Math.max(this.maxPossibleApiLevel, maxPossibleApiLevel);
    }

    /**
     * Fixed value that does not depend on the filter's state.
     */
    public int getMinPossibleApiLevel()
    {
        return DEFAULT_MIN_API;
    }

    /**
     * Android looks this field up by the name CREATOR; it delegates to the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<DeviceFilter> CREATOR = new Parcelable.Creator<DeviceFilter>() {
        @Override
        public DeviceFilter createFromParcel(Parcel in)
        {
            return new DeviceFilter(in);
        }

        @Override
        public DeviceFilter[] newArray(int size)
        {
            return new DeviceFilter[size];
        }
    };
}
