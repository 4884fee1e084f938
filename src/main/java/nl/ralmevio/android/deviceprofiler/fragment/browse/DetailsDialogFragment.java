/*
 * Shows the fields of one DeviceDescription as a two-line list inside a dialog. onCreate reads the
 * device from the DEVICE argument, and onCreateView turns it into label/value rows with readDevice
 * and binds them through a SimpleAdapter. The dialog title is the product name, or a fallback
 * string when that is empty.
 */
package nl.ralmevio.android.deviceprofiler.fragment.browse;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import nl.ralmevio.android.deviceprofiler.device.DeviceDescription;
import nl.ralmevio.android.deviceprofiler.feature.profiler.R;

public class DetailsDialogFragment extends DialogFragment
{
	/**
	 * Callers must fill this argument key with a parcelable DeviceDescription before showing the
	 * dialog, otherwise device is null when onCreateView reads it.
	 */
	static final String DEVICE = "DEVICE";

	private static final String LABEL = "KEY";
	private static final String VALUE = "VALUE";
	private static final String[] FROM = new String[] { LABEL, VALUE };
	/**
	 * The value goes to text1, the first and larger line of simple_list_item_2, and the label goes
	 * to text2 beneath it.
	 */
	private static final int[] TO = new int[] { android.R.id.text2, android.R.id.text1 };

	private DeviceDescription device;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		device = getArguments().getParcelable(DEVICE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ListView list = (ListView) inflater.inflate(R.layout.fragment_typeinstancedetails, container, false);
		List<Map<String, String>> data = new LinkedList<Map<String, String>>();
		readDevice(device, data);

		SimpleAdapter adapter = new SimpleAdapter(getActivity(), data, android.R.layout.simple_list_item_2, FROM, TO);

		list.setAdapter(adapter);

		if (TextUtils.isEmpty(device.getProductName()))
		{
			getDialog().setTitle(R.string.title_details);
		}
		else
		{
			getDialog().setTitle(device.getProductName());
		}
		return list;
	}

	private void readDevice(DeviceDescription device, List<Map<String, String>> data)
	{
		// Clearing first means the list receives exactly one set of rows even if it already held
		// some.
		data.clear();
		Map<String, String> row;

		row = new HashMap<String, String>();
		row.put(VALUE, device.getName());
		// With no manufacturer the label is plain "model", otherwise the manufacturer's name is
		// put into the label after "made by".
		if (TextUtils.isEmpty(device.getManufacturer()))
		{
			row.put(LABEL, "model");
		}
		else
		{
			row.put(LABEL, "made by " + device.getManufacturer());
		}
		data.add(row);

		row = new HashMap<String, String>();
		row.put(VALUE, device.getScreenSize());
		// The dp dimensions appear only when at least one is non-zero, so 360 and 640 give "screen
		// size at 360x640 dp".
		if (device.getDpWidth() == 0 && device.getDpHeight() == 0)
		{
			row.put(LABEL, "screen size");
		}
		else
		{
			row.put(LABEL, "screen size at " + device.getDpWidth() + "x" + device.getDpHeight() + " dp");
		}
		data.add(row);

		row = new HashMap<String, String>();
		row.put(VALUE, device.getScreenDpi());
		// The same rule holds for dpi, where both values being zero gives the bare label.
		if (device.getXdpi() == 0 && device.getYdpi() == 0)
		{
			row.put(LABEL, "screen dpi");
		}
		else
		{
			row.put(LABEL, "screen dpi of " + device.getXdpi() + "x" + device.getYdpi() + " dpi");
		}
		data.add(row);

		row = new HashMap<String, String>();
		row.put(VALUE, device.getOrientation());
		row.put(LABEL, "orientation at " + device.getWidth() + "x" + device.getHeight() + " px");
		data.add(row);

		row = new HashMap<String, String>();
		row.put(VALUE, device.getReleaseVersion());
		row.put(LABEL, "OS version");
		data.add(row);

		row = new HashMap<String, String>();
		row.put(VALUE, device.getSdkVersion());
		row.put(LABEL, "SDK version");
		data.add(row);

		row = new HashMap<String, String>();
		row.put(VALUE, device.getKeyboard());
		row.put(LABEL, "keyboard");
		data.add(row);

		row = new HashMap<String, String>();
		// Working memory is shown with the unit appended, so 256 becomes "256 megabytes".
		row.put(VALUE, device.getWorkingMemory() + " megabytes");
		row.put(LABEL, "application working memory");
		data.add(row);

		row = new HashMap<String, String>();
		row.put(LABEL, "processor power");
		row.put(VALUE, device.getCpuInfo());
		data.add(row);

		// The instruction set row is the only optional row, and it is left out when the value is
		// null or empty.
		if (!TextUtils.isEmpty(device.getCpuSet()))
		{
			row = new HashMap<String, String>();
			row.put(LABEL, "CPU instruction set");
			row.put(VALUE, device.getCpuSet());
			data.add(row);
		}
	}
}
