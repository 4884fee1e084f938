/*
 * Holds the hardware, screen and software details of one device and converts them between three
 * forms: a row of a database Cursor through buildFromCursor, a Parcel through the Parcel
 * constructor, CREATOR and writeToParcel, and ContentValues through contentValues. Cursor reads
 * and ContentValues writes repeat the same column-name literals, so a renamed or added column must
 * be changed in both places. The Parcel constructor and writeToParcel share one fixed field order.
 * Fields start as empty strings, zeros and epoch dates, and contentValues leaves the string and
 * number defaults out.
 */
package nl.ralmevio.android.deviceprofiler.device;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class DeviceDescription implements Parcelable
{

    private String productName = "";

    private String manufacturer = "";

    private String cpuSet = "";

    private Integer xdpi = 0;

    private Integer ydpi = 0;

    private Integer dpHeight = 0;

    private Integer dpWidth = 0;

    private String keyboard = "";

    private String keyboardMode = "";

    private String orientation = "";

    private String screenSize = "";

    private String screenDpi = "";

    private String cpuInfo = "";

    private Integer height = 0;

    private Integer width = 0;

    private String releaseVersion = "";

    private String sdkVersion = "";

    private Long workingMemory = 0L;

    private String name = "";

    private String weblink = "";

    private Long id = 0L;

    /**
     * The epoch default (0 ms) is written as 0 by contentValues and writeToParcel; cursor and
     * parcel loads rebuild both dates from millisecond counts.
     */
    private Date created = new Date(0);

    private Date updated = new Date(0);

    public DeviceDescription()
    {
        super();
    }

    /**
     * Sets only the id; every other field keeps its empty, zero or epoch default.
     */
    public DeviceDescription(Long id)
    {
        this.setId(id);
    }

    /**
     * Reads the row the cursor is currently on without moving it; when the cursor sits before the
     * first row or after the last, the default instance comes back unchanged. Each column is
     * looked up by name, so a query that lacks a column leaves null in string fields and 0 in
     * numeric ones, and a missing CREATED or UPDATED gives an epoch date.
     */
    public static DeviceDescription buildFromCursor(Cursor cursor)
    {
        DeviceDescription device = new DeviceDescription();
        if (!cursor.isBeforeFirst() && !cursor.isAfterLast()) {
            device.setKeyboard(getStringFromCursor(cursor, "KEYBOARD"));
            device.setKeyboardMode(getStringFromCursor(cursor, "KEYBOARDMODE"));
            device.setOrientation(getStringFromCursor(cursor, "ORIENTATION"));
            device.setScreenSize(getStringFromCursor(cursor, "SCREENSIZE"));
            device.setScreenDpi(getStringFromCursor(cursor, "SCREENDPI"));
            device.setCpuInfo(getStringFromCursor(cursor, "CPUINFO"));
            device.setHeight(getIntFromCursor(cursor, "HEIGHT"));
            device.setWidth(getIntFromCursor(cursor, "WIDTH"));
            device.setReleaseVersion(getStringFromCursor(cursor, "RELEASEVERSION"));
            device.setSdkVersion(getStringFromCursor(cursor, "SDKVERSION"));
            device.setWorkingMemory(getLongFromCursor(cursor, "WORKINGMEMORY"));
            device.setName(getStringFromCursor(cursor, "NAME"));
            device.setWeblink(getStringFromCursor(cursor, "WEBLINK"));
            // The key comes from the "_id" column, the same key contentValues writes.
            device.setId(getLongFromCursor(cursor, "_id"));
            device.setManufacturer(getStringFromCursor(cursor, "MANUFACURER"));
            device.setCpuSet(getStringFromCursor(cursor, "CPUSET"));
            device.setXdpi(getIntFromCursor(cursor, "XDPI"));
            device.setYdpi(getIntFromCursor(cursor, "YDPI"));
            device.setDpHeight(getIntFromCursor(cursor, "DPHEIGHT"));
            device.setDpWidth(getIntFromCursor(cursor, "DPWIDTH"));
            device.setProductName(getStringFromCursor(cursor, "PRODUCTNAME"));
            // Dates are stored as millisecond counts; a stored 0, or an absent column, yields the
            // epoch date.
            device.setCreated(new Date(getLongFromCursor(cursor, "CREATED")));
            device.setUpdated(new Date(getLongFromCursor(cursor, "UPDATED")));
        }
        return device;
    }

    /**
     * Gives null, not the "" field default, when the column is absent, so string fields loaded
     * from a cursor can be null; contentValues checks for null before using them.
     */
    private static String getStringFromCursor(Cursor aCursor, String aColumn)
    {
        String result = null;
        int index = aCursor.getColumnIndex(aColumn);
        if (index >= 0) {
            result = aCursor.getString(index);
        }
        return result;
    }

    /**
     * Gives 0 when the column is absent, a value contentValues then treats as unset.
     */
    private static int getIntFromCursor(Cursor aCursor, String aColumn)
    {
        int result = 0;
        int index = aCursor.getColumnIndex(aColumn);
        if (index >= 0) {
            result = aCursor.getInt(index);
        }
        return result;
    }

    /**
     * Same lookup as getIntFromCursor but for 64-bit values such as the id, the memory size and
     * the dates.
     */
    private static long getLongFromCursor(Cursor aCursor, String aColumn)
    {
        long result = 0;
        int index = aCursor.getColumnIndex(aColumn);
        if (index >= 0) {
            result = aCursor.getLong(index);
        }
        return result;
    }

    public String getKeyboard()
    {
        return keyboard;
    }

    public void setKeyboard(String keyboard)
    {
        this.keyboard = keyboard;
    }

    public String getKeyboardMode()
    {
        return keyboardMode;
    }

    public void setKeyboardMode(String keyboardMode)
    {
        this.keyboardMode = keyboardMode;
    }

    public String getOrientation()
    {
        return orientation;
    }

    public void setOrientation(String orientation)
    {
        this.orientation = orientation;
    }

    public String getScreenSize()
    {
        return screenSize;
    }

    public void setScreenSize(String screenSize)
    {
        this.screenSize = screenSize;
    }

    public String getScreenDpi()
    {
        return screenDpi;
    }

    public void setScreenDpi(String screenDpi)
    {
        this.screenDpi = screenDpi;
    }

    public String getCpuInfo()
    {
        return cpuInfo;
    }

    public void setCpuInfo(String cpuInfo)
    {
        this.cpuInfo = cpuInfo;
    }

    public Integer getHeight()
    {
        return height;
    }

    public void setHeight(Integer height)
    {
        this.height = height;
    }

    public Integer getWidth()
    {
        return width;
    }

    public void setWidth(Integer width)
    {
        this.width = width;
    }

    public String getReleaseVersion()
    {
        return releaseVersion;
    }

    public void setReleaseVersion(String releaseVersion)
    {
        this.releaseVersion = releaseVersion;
    }

    public String getSdkVersion()
    {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion)
    {
        this.sdkVersion = sdkVersion;
    }

    public Long getWorkingMemory()
    {
        return workingMemory;
    }

    public void setWorkingMemory(Long workingMemory)
    {
        this.workingMemory = workingMemory;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getWeblink()
    {
        return weblink;
    }

    public void setWeblink(String weblink)
    {
        this.weblink = weblink;
    }

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public String getManufacturer()
    {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer)
    {
        this.manufacturer = manufacturer;
    }

    public String getCpuSet()
    {
        return cpuSet;
    }

    public void setCpuSet(String cpuSet)
    {
        this.cpuSet = cpuSet;
    }

    public Integer getXdpi()
    {
        return xdpi;
    }

    public void setXdpi(Integer xdpi)
    {
        this.xdpi = xdpi;
    }

    public Integer getYdpi()
    {
        return ydpi;
    }

    public void setYdpi(Integer ydpi)
    {
        this.ydpi = ydpi;
    }

    public Integer getDpHeight()
    {
        return dpHeight;
    }

    public void setDpHeight(Integer dpHeight)
    {
        this.dpHeight = dpHeight;
    }

    public Integer getDpWidth()
    {
        return dpWidth;
    }

    public void setDpWidth(Integer dpWidth)
    {
        this.dpWidth = dpWidth;
    }

    public String getProductName()
    {
        return productName;
    }

    public void setProductName(String productName)
    {
        this.productName = productName;
    }

    public Date getCreated()
    {
        return created;
    }

    public void setCreated(Date created)
    {
        this.created = created;
    }

    public Date getUpdated()
    {
        return updated;
    }

    public void setUpdated(Date updated)
    {
        this.updated = updated;
    }

    /**
     * Lists every field except created and updated.
     */
    @Override
	public String toString()
    {
        return "DeviceDescription [productName=" + productName + ", manufacurer=" + manufacturer + ", cpuSet=" + cpuSet
                + ", xdpi=" + xdpi + ", ydpi=" + ydpi + ", dpHeight=" + dpHeight + ", dpWidth=" + dpWidth + ", keyboard="
                + keyboard + ", keyboardMode=" + keyboardMode + ", orientation=" + orientation + ", screenSize="
                + screenSize + ", screenDpi=" + screenDpi + ", cpuInfo=" + cpuInfo + ", height=" + height + ", width="
                + width + ", releaseVersion=" + releaseVersion + ", sdkVersion=" + sdkVersion + ", workingMemory="
                + workingMemory + ", name=" + name + ", weblink=" + weblink + ", id=" + id + "]";
    }

    /**
     * Android finds this public static field by the name CREATOR to rebuild instances from a
     * Parcel; it delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<DeviceDescription> CREATOR = new Parcelable.Creator<DeviceDescription>() {
        public DeviceDescription createFromParcel(Parcel in)
        {
            return new DeviceDescription(in);
        }

        public DeviceDescription[] newArray(int size)
        {
            return new DeviceDescription[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them, starting with the id and ending
     * with the two dates; a field added to one method must go at the same position in the other,
     * or every later value lands in the wrong field.
     */
    public DeviceDescription(Parcel in)
    {
        id = in.readLong();
        keyboard = in.readString();
        keyboardMode = in.readString();
        orientation = in.readString();
        screenSize = in.readString();
        screenDpi = in.readString();
        cpuInfo = in.readString();
        height = in.readInt();
        width = in.readInt();
        releaseVersion = in.readString();
        sdkVersion = in.readString();
        workingMemory = in.readLong();
        name = in.readString();
        weblink = in.readString();
        manufacturer = in.readString();
        cpuSet = in.readString();
        xdpi = in.readInt();
        ydpi = in.readInt();
        dpHeight = in.readInt();
        dpWidth = in.readInt();
        productName = in.readString();
        created = new Date(in.readLong());
        updated = new Date(in.readLong());
    }

    /**
     * Zero means the parceled data holds no file descriptors.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The Integer and Long fields are unboxed by writeInt and writeLong, and created and updated
     * are dereferenced, so all of them must be non-null here; string fields may be null because
     * Parcel.writeString accepts null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(id);
        dest.writeString(keyboard);
        dest.writeString(keyboardMode);
        dest.writeString(orientation);
        dest.writeString(screenSize);
        dest.writeString(screenDpi);
        dest.writeString(cpuInfo);
        dest.writeInt(height);
        dest.writeInt(width);
        dest.writeString(releaseVersion);
        dest.writeString(sdkVersion);
        dest.writeLong(workingMemory);
        dest.writeString(name);
        dest.writeString(weblink);
        dest.writeString(manufacturer);
        dest.writeString(cpuSet);
        dest.writeInt(xdpi);
        dest.writeInt(ydpi);
        dest.writeInt(dpHeight);
        dest.writeInt(dpWidth);
        dest.writeString(productName);
        dest.writeLong(created.getTime());
        dest.writeLong(updated.getTime());
    }

    /**
     * Puts a string column only when its value is non-null and non-empty, and a number column only
     * when it is non-null and nonzero, so defaults and columns absent from a cursor are left out.
     * For example, a new instance whose name is set to "A" yields NAME, CREATED 0, UPDATED 0 and
     * IS_CURRENT_DEVICE false.
     */
    public ContentValues contentValues()
    {
        ContentValues values = new ContentValues();
        if (keyboard != null && !keyboard.equals(""))
            values.put("KEYBOARD", keyboard);
        if (keyboardMode != null && !keyboardMode.equals(""))
            values.put("KEYBOARDMODE", keyboardMode);
        if (orientation != null && !orientation.equals(""))
            values.put("ORIENTATION", orientation);
        if (screenSize != null && !screenSize.equals(""))
            values.put("SCREENSIZE", screenSize);
        if (screenDpi != null && !screenDpi.equals(""))
            values.put("SCREENDPI", screenDpi);
        if (cpuInfo != null && !cpuInfo.equals(""))
            values.put("CPUINFO", cpuInfo);
        // The null check must come first because comparing an Integer with 0 unboxes it.
        if (height != null && !(height == 0))
            values.put("HEIGHT", height);
        if (width != null && !(width == 0))
            values.put("WIDTH", width);
        if (releaseVersion != null && !releaseVersion.equals(""))
            values.put("RELEASEVERSION", releaseVersion);
        if (sdkVersion != null && !sdkVersion.equals(""))
            values.put("SDKVERSION", sdkVersion);
        if (workingMemory != null && !(workingMemory == 0))
            values.put("WORKINGMEMORY", workingMemory);
        if (name != null && !name.equals(""))
            values.put("NAME", name);
        if (weblink != null && !weblink.equals(""))
            values.put("WEBLINK", weblink);
        // The default id of 0 is not written, so "_id" appears only for an instance whose id was
        // set to a nonzero value.
        if (id != null && !id.equals(0L))
            values.put("_id", id);

        if (manufacturer != null && !manufacturer.equals(""))
            values.put("MANUFACURER", manufacturer);
        if (cpuSet != null && !cpuSet.equals(""))
            values.put("CPUSET", cpuSet);
        if (xdpi != null && !(xdpi == 0))
            values.put("XDPI", xdpi);
        if (ydpi != null && !(ydpi == 0))
            values.put("YDPI", ydpi);
        if (dpHeight != null && !(dpHeight == 0))
            values.put("DPHEIGHT", dpHeight);
        if (dpWidth != null && !(dpWidth == 0))
            values.put("DPWIDTH", dpWidth);
        if (productName != null && !productName.equals(""))
            values.put("PRODUCTNAME", productName);
        // Written whenever non-null, so the epoch default is stored as 0 rather than left out.
        if (created != null)
            values.put("CREATED", created.getTime());
        if (updated != null)
            values.put("UPDATED", updated.getTime());
        // Added on every call, so the IS_CURRENT_DEVICE column is set to false whatever the field
        // values are.
        values.put("IS_CURRENT_DEVICE", false);
        return values;
    }
}
