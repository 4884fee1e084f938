/*
 * Defines the search-suggestion table: its name, the SQL to create, drop and fill it, the content
 * URI that the provider matches as its suggestion path, and a seed list of manufacturer
 * suggestions. Columns are named after the SearchManager suggestion columns, so a cursor over this
 * table can be given to the search framework as it is.
 */
package nl.ralmevio.android.deviceprofiler.content;

import android.app.SearchManager;
import android.net.Uri;
import android.provider.BaseColumns;

import nl.ralmevio.android.deviceprofiler.feature.profiler.R;

public class SuggestEntity implements BaseColumns
{

    public static final String TABLE = "SEARCH";
    private static final String TEXT = "TEXT";
    /**
     * The authority plus the suggestion path that the provider's matcher registers, so inserts and
     * deletes on this URI reach this table.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + DevicesContentProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nl.ralmevio.android.deviceprofiler.content.device";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nl.ralmevio.android.deviceprofiler.content.device";

    /**
     * AUTOINCREMENT keeps SQLite from reusing ids of deleted rows.
     */
    static final String CREATE_STATEMENT = "CREATE TABLE " + TABLE + "( " + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + ", " +
            SearchManager.SUGGEST_COLUMN_TEXT_1 + " " + TEXT + ", " +
            SearchManager.SUGGEST_COLUMN_TEXT_2 + " " + TEXT + ", " +
            SearchManager.SUGGEST_COLUMN_ICON_1 + " " + TEXT + ", " +
            SearchManager.SUGGEST_COLUMN_QUERY + " " + TEXT +
            ")";

    static final String DESTROY_STATEMENT = "DROP TABLE " + TABLE + ";";

    /**
     * The four placeholders bind in the order text 1, text 2, icon, query, the same order as each
     * group in SUGGESTIONS.
     */
    public static final String INSERT_STATEMENT =
            "INSERT INTO  " + TABLE + " ( " +
                    SearchManager.SUGGEST_COLUMN_TEXT_1 + " , " +
                    SearchManager.SUGGEST_COLUMN_TEXT_2 + " , " +
                    SearchManager.SUGGEST_COLUMN_ICON_1 + ", " +
                    SearchManager.SUGGEST_COLUMN_QUERY + " ) " +
                    " VALUES ( ? , ? , ?, ? ) ";

    /**
     * Icon strings are this prefix followed by the decimal resource id, forming an
     * android.resource URI for the drawable.
     */
    private static final String RES = "android.resource://nl.ralmevio.android.deviceprofiler/";
    public static final String SCREEN_ICON = RES + R.drawable.ic_menu_screen;
    public static final String HISTORY_ICON = RES + R.drawable.ic_action_ic_menu_history;

    /**
     * Flat array with four entries per suggestion, in INSERT_STATEMENT order; suggestion i starts
     * at index 4 * i, so "Kyocera" fills indices 4 to 7. Its 15 suggestions make 60 strings.
     */
    public static final String[] SUGGESTIONS = {
            "Sony Ericsson", "Manufacturer", SCREEN_ICON, "Sony Ericsson",
            "Kyocera", "Manufacturer", SCREEN_ICON, "Kyocera",
            "Lenovo", "Manufacturer", SCREEN_ICON, "Lenovo",
            "Huawei", "Manufacturer", SCREEN_ICON, "Huawei",
            "ZTE", "Manufacturer", SCREEN_ICON, "ZTE",
            "Alps", "Manufacturer", SCREEN_ICON, "Alps",
            "TCT", "Manufacturer", SCREEN_ICON, "TCT",
            "Micromax", "Manufacturer", SCREEN_ICON, "Micromax",
            "Asus", "Manufacturer", SCREEN_ICON, "Asus",
            "Sony", "Manufacturer", SCREEN_ICON, "Sony",
            "LGE", "Manufacturer", SCREEN_ICON, "LGE",
            "HTC", "Manufacturer", SCREEN_ICON, "HTC",
            "Motorola", "Manufacturer", SCREEN_ICON, "Motorola",
            "Samsung", "Manufacturer", SCREEN_ICON, "Samsung",
            "Google", "Manufacturer", SCREEN_ICON, "Google"
    };

}
