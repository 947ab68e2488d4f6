/*
 * Lets the user pick a country and choose, add or edit callback phone numbers, then saves the
 * choice to the app profile and posts the list over the event bus. onActivityCreated reads the SIM
 * number and country when phone permission is granted, falls back to the profile's country code,
 * fills the country label, builds the location client and requests the number list.
 * GotMobilePhones events, child activity results and a reverse-geocoded location all update the
 * shared phoneNumbers list, selectedNumber and currentCountryCode, and then refresh the adapter.
 * saveSettings validates, writes the profile and posts SetPhoneNumbers, and the
 * SetPhoneNumbersResponse event then finishes the activity or shows an error.
 */
package com.zenvavan.glocomgo.ui.settings.countryphonecallback;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.ui.settings.PhoneNumber;
import com.zenvavan.glocomgo.utils.LocationUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.Permissions;
import com.zenvavan.glocomgo.utils.PhoneNumberUtils;
import com.zenvavan.glocomgo.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment itself is the click listener for every button and the location client's connection
 * callbacks, so onCreateView and buildGoogleApiClient pass this instance.
 */
public class CountryAndPhoneFragment extends Fragment implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener  {
	public static final String TAG = "CountryAndPhoneFragment";
	/**
	 * Request code passed to startResolutionForResult when the location client fails with a
	 * resolvable error.
	 */
	private final static int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	/**
	 * PICK_COUNTRY, PHONE_NUMBER and EDIT_PHONE_NUMBERS are the request codes for the three child
	 * activities started in onClick; onActivityResult tells their results apart by these values,
	 * so they must stay distinct.
	 */
	private static final int PICK_COUNTRY = 3733;
	private static final int PHONE_NUMBER = 2;
	private static final int EDIT_PHONE_NUMBERS = 3;
	private TextView countryTextView;
	private RecyclerView recyclerView;
	private TextView callbackWarning;
	/**
	 * Only changed in place with add, clear and addAll and never reassigned; initRecyclerView
	 * hands this reference to the adapter, and notifyDataSetChanged follows each change.
	 */
	private ArrayList<CallbackPhoneNumber> phoneNumbers = new ArrayList<>();
	private ProgressDialog progressDialog;
	protected GoogleApiClient googleApiClient;
	private CallbackPhoneNumbersAdapter adapter;
	/**
	 * The row chosen for callback; null means no choice, which preValidate rejects when the list
	 * is not empty.
	 */
	private CallbackPhoneNumber selectedNumber;
	/**
	 * Both SIM fields stay null unless the phone permission is granted; simPhoneNumber is
	 * rewritten to E.164 in onActivityCreated so it can be compared with the E.164 numbers built
	 * in the GotMobilePhones handler.
	 */
	private String simCountryCode;
	private String simPhoneNumber;

	/*
	 * Region - Country & Country Phone Number methods
	 */

	protected synchronized void buildGoogleApiClient() {
		 // Built in onActivityCreated, which runs before onStart in the fragment lifecycle;
		 // onStart dereferences it, so it must exist by then.
		 googleApiClient = new GoogleApiClient.Builder(getContext()).addConnectionCallbacks(this).
				addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Logger.d(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_country_and_phone, container, false);
		countryTextView = v.findViewById(R.id.fragment_country_and_phone_country);
		recyclerView = v.findViewById(R.id.fragment_country_and_phone_recycler);
		callbackWarning = v.findViewById(R.id.fragment_country_and_phone_warning);
		// The warning starts hidden and is only shown after location detection finds a country
		// different from the SIM's.
		callbackWarning.setVisibility(View.GONE);
		v.findViewById(R.id.fragment_country_and_phone_country_wrapper).setOnClickListener(this);
		v.findViewById(R.id.fragment_country_and_phone_add_number).setOnClickListener(this);
		v.findViewById(R.id.fragment_country_and_phone_save).setOnClickListener(this);
		v.findViewById(R.id.fragment_country_and_phone_edit_numbers).setOnClickListener(this);
		v.findViewById(R.id.fragment_country_and_phone_detectCountryBtn).setOnClickListener(this);
        return v;
    }

    private void initRecyclerView() {
    	Logger.d(TAG, "initRecyclerView");
		// Tapping a row makes it the only selected row and writes its number to the profile at
		// once, before Save is pressed.
		adapter = new CallbackPhoneNumbersAdapter(getContext(), phoneNumbers);
		adapter.setItemClickListener(new CallbackPhoneNumbersAdapter.ItemClickListener() {
			@Override
			public void onNumberClicked(CallbackPhoneNumber number) {
				selectedNumber = number;
				// Every flag is cleared first so that exactly one row ends up selected.
				for (CallbackPhoneNumber phoneNumber: phoneNumbers) {
					phoneNumber.setSelected(false);
				}
				number.setSelected(true);
				adapter.notifyDataSetChanged();
				App.app.profile.setPhoneNumber(number.getPhoneNumber()).save();
			}
		});
		recyclerView.setAdapter(adapter);
    }

	public void showProgressDialog(String message) {
		Logger.d(TAG, "showProgressDialog message: " + message);

		// Each call creates a new dialog and overwrites the reference, so cancelProgressDialog
		// only reaches the most recent one.
		progressDialog = new ProgressDialog(getContext(), R.style.MyDialogTheme);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	private void cancelProgressDialog() {
		Logger.d(TAG, "cancelProgressDialog");
		if (progressDialog != null) {
			progressDialog.cancel();
			Logger.i(TAG, "mProgressDialog canceled");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.d(TAG, "onActivityCreated");

		EventBus.getDefault().register(this);

		// On API levels above O the SIM number is gated by READ_PHONE_NUMBERS; on O and below
		// READ_PHONE_STATE is checked instead.
		String permission = Build.VERSION.SDK_INT > Build.VERSION_CODES.O ? Manifest.permission.READ_PHONE_NUMBERS : Manifest.permission.READ_PHONE_STATE;
		if (Permissions.isGranted(getContext(), permission)) {
			simPhoneNumber = App.app.getSimPhoneNumber();
			currentCountryCode = simCountryCode = App.app.getSimCountryCode();
		}

		// Fallback when the SIM gave no country: without permission currentCountryCode still holds
		// its initial empty string, so a profile code such as "DE" is used.
		if ((currentCountryCode == null || currentCountryCode.isEmpty()) && App.app.profile.getCountryCode() != null && !App.app.profile.getCountryCode().isEmpty()) {
			currentCountryCode = App.app.profile.getCountryCode();
		}

		Logger.w(TAG, "onActivityCreated: sim:" + simPhoneNumber + " simcc:" + simCountryCode + " curCC:" + currentCountryCode);

		// The SIM country is the default region for parsing, so a number in national format is
		// rewritten as E.164 (plus sign, calling code, national number); on a parse error the raw
		// value is kept.
		if (simPhoneNumber != null && !simPhoneNumber.equals("") && simCountryCode != null && !simCountryCode.equals("")) {
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			try {
				Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(simPhoneNumber, simCountryCode);
				simPhoneNumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
			} catch (NumberParseException e) {
				e.printStackTrace();
			}
		}

		if (simPhoneNumber == null || TextUtils.isEmpty(simPhoneNumber)) {
			showSimNotDetectedToast();
		}

		// The label prefers the SIM country over currentCountryCode; for "US" it shows the
		// locale's display name followed by " (US)". With both empty the label keeps its layout
		// text.
		if (simCountryCode != null && !simCountryCode.isEmpty()) {
			countryTextView.setText(new Locale("", simCountryCode).getDisplayCountry() + " (" + simCountryCode + ")");
		} else if (currentCountryCode != null && !currentCountryCode.isEmpty()) {
			countryTextView.setText(new Locale("", currentCountryCode).getDisplayCountry() + " (" + currentCountryCode + ")");
		}

		buildGoogleApiClient();

		initRecyclerView();

		// The list is requested only when already connected; otherwise the LoginSuccessful handler
		// requests it after login.
		if (App.app.connectionStatus.isPwConnected()) {
			EventBus.getDefault().post(new PwEvents.GetMobilePhones());
		}
		App.app.hasPhoneRadio();
	}


	@Override
	public void onStart() {
		super.onStart();
		// Without coarse location the client is not connected here; requestPermission asks, and
		// onRequestPermissionsResult connects on a grant.
		if (Permissions.isGranted(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
			googleApiClient.connect();
		} else {
			requestPermission();
		}
	}

	private String currentCountryCode = "";

	@Override
	public void onResume() {
		super.onResume();
		Logger.d(TAG, "onResume");
	}

	@Override
	public void onStop() {
		super.onStop();
		if (googleApiClient.isConnected()) {
			googleApiClient.disconnect();
		}
	}

	@Override
	public void onDestroy() {
		Logger.d(TAG, "onDestroy");
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.d(TAG, "[onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode + "]");
		// A cancelled result or missing data leaves all state unchanged; PICK_COUNTRY additionally
		// requires RESULT_OK.
		if (resultCode == Activity.RESULT_CANCELED || data == null) {
			return;
		}
		if (requestCode == PHONE_NUMBER) {
			String phoneNumber = data.getStringExtra("EXTRA_PHONE_NUMBER");
			String countryCode = data.getStringExtra("EXTRA_COUNTRY_CODE");
			String label = data.getStringExtra("EXTRA_LABEL");
			Logger.d(TAG, "phoneNum="+ phoneNumber +"countryCode=" + countryCode + " label=" + label);
			// The new row is appended, then selectedNumber is recomputed as the first row whose
			// selected flag is set, or null if none is.
			int flag = Utils.getCountryIconResId(getContext(), phoneNumber, countryCode);
			phoneNumbers.add(new CallbackPhoneNumber(phoneNumber, label, flag));
			selectedNumber = null;
			for (CallbackPhoneNumber number : phoneNumbers) {
				if (number.isSelected()) {
					selectedNumber = number;
					break;
				}
			}
			adapter.notifyDataSetChanged();
		} else if (requestCode == EDIT_PHONE_NUMBERS) {
			// selectedNumber is taken from the returned rows (first one flagged), then those rows
			// replace the list contents in place.
			ArrayList<CallbackPhoneNumber> numbers = data.getParcelableArrayListExtra("EXTRA_PHONE_NUMBERS");
			selectedNumber = null;
			for (CallbackPhoneNumber number : numbers) {
				if (number.isSelected()) {
					selectedNumber = number;
					break;
				}
			}

			phoneNumbers.clear();
			phoneNumbers.addAll(numbers);
			adapter.notifyDataSetChanged();
		} else if (requestCode == PICK_COUNTRY && resultCode == Activity.RESULT_OK) {
			final String countryCode = data.getStringExtra("COUNTRY_CODE");
			final String country = data.getStringExtra("COUNTRY_NAME");
			Logger.d(TAG, "countryCode: " + countryCode);

			if (countryCode != null && country != null) {
				countryTextView.setText(country);
				// The picked code becomes currentCountryCode, which saveSettings later stores in
				// the profile.
				currentCountryCode = countryCode;
				countryTextView.setText(new Locale("", currentCountryCode).getDisplayCountry() + " (" + currentCountryCode + ")");
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.fragment_country_and_phone_country_wrapper:
				final Intent intent = new Intent(getContext(), CountriesActivity.class);
				// Both pickers receive the SIM country, not the country currently shown.
				intent.putExtra("COUNTRY_CODE", simCountryCode);
				startActivityForResult(intent, PICK_COUNTRY);
				break;
			case R.id.fragment_country_and_phone_add_number:
				startActivityForResult(AddPhoneNumberActivity.getIntent(getContext(), simCountryCode), PHONE_NUMBER);
				break;
			case R.id.fragment_country_and_phone_detectCountryBtn:
				getAddress();
				break;
			case R.id.fragment_country_and_phone_save:
				saveSettings();
				break;
			case R.id.fragment_country_and_phone_edit_numbers:
				// The current list goes to the edit screen; its result replaces the list in
				// onActivityResult under EDIT_PHONE_NUMBERS.
				Intent editNumbersIntent = EditPhoneNumbersActivity.getLaunchIntent(getContext(), this.phoneNumbers);
				startActivityForResult(editNumbersIntent, EDIT_PHONE_NUMBERS);
				break;
		}
	}

	@Override
	public void onConnected(@Nullable Bundle bundle) {
		Logger.d(TAG, "onConnected ");
		Logger.i(TAG, "simCountryCode=" + simCountryCode);

		if (simCountryCode != null && !simCountryCode.isEmpty()) {

		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Logger.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
		// Only resolvable failures start a resolution activity; any other failure is just logged.
		if (connectionResult.hasResolution()) {
			try {
				// Start an Activity that tries to resolve the error
				connectionResult.startResolutionForResult(getActivity(), CONNECTION_FAILURE_RESOLUTION_REQUEST);

			} catch (IntentSender.SendIntentException e) {
				// Log the error
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
		Logger.i(TAG, "Connection suspended");
		// Reconnects immediately after a suspension.
		googleApiClient.connect();
	}

	/**
	 * Detects the country from the last known location: it checks for a geocoder and Play
	 * services, shows progress, requires a location permission, then reverse-geocodes through
	 * LocationUtils.GetAddressTask. A null location, a geocoding error and a failed task each show
	 * the same toast and cancel the dialog.
	 */
	private void getAddress() {
		if (!Geocoder.isPresent()) {
			Toast.makeText(getContext(), R.string.no_geocoder_available, Toast.LENGTH_LONG).show();
			return;
		}

		if (!googlePlayServicesAvailable())
			return;

		showProgressDialog(getResources().getString(R.string.getting_your_country));
		// Either fine or coarse location is enough; with neither, the dialog is dismissed and
		// nothing is shown.
		if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			cancelProgressDialog();
			return;
		}
		FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(getActivity());
		Task<Location> locationTask = client.getLastLocation();
		if (locationTask == null) {
			Toast.makeText(getContext(), R.string.toast_location_autodetect_failed, Toast.LENGTH_SHORT).show();
			cancelProgressDialog();
		}
		// Registering with the activity means the Task API drops this listener when that activity
		// stops.
		locationTask.addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
			@Override
			public void onSuccess(Location location) {
				if (location != null) {
					new LocationUtils.GetAddressTask(getContext(), new LocationUtils.GetAddressTask.GetAddressListener() {
						@Override
						public void onGotAddress(String countryCode, String countryName) {
							if (countryCode != null && countryName != null) {
								currentCountryCode = countryCode;
								countryTextView.setText(countryName + " (" + currentCountryCode + ")");
								cancelProgressDialog();
								callbackWarning.setText(getString(R.string.callback_warning_, countryCode.toUpperCase(), countryCode.toUpperCase()));
								// Case-insensitive, so detected "fr" with SIM "FR" hides the
								// warning while "de" shows it; a null SIM country also shows it.
								callbackWarning.setVisibility(currentCountryCode.equalsIgnoreCase(simCountryCode) ? View.GONE : View.VISIBLE);
							}
						}

						@Override
						public void onErrorGettingAddress() {
							Toast.makeText(getContext(), R.string.toast_location_autodetect_failed, Toast.LENGTH_SHORT).show();
							cancelProgressDialog();
						}
					}).execute(location);
				} else {
					Toast.makeText(getContext(), R.string.toast_location_autodetect_failed, Toast.LENGTH_SHORT).show();
					cancelProgressDialog();
				}
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(@NonNull Exception e) {
				Toast.makeText(getContext(), R.string.toast_location_autodetect_failed, Toast.LENGTH_SHORT).show();
				cancelProgressDialog();
			}
		});
	}

	/**
	 * True only when Play services reports SUCCESS; any other status makes getAddress return
	 * without a message.
	 */
	private boolean googlePlayServicesAvailable() {
		final GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		return api.isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS;
	}

	/*
	 * Validation
	 */

	public boolean preValidate() {
		// An empty list passes with no further checks, so saving then stores only the country
		// code.
		if (phoneNumbers.isEmpty()) {
			return true;
		}

		// The label still holding its placeholder text means no country was chosen.
		if (countryTextView.getText().toString().equalsIgnoreCase("Select Country...")) {
			Toast.makeText(getContext(), R.string.toast_select_country, Toast.LENGTH_SHORT).show();
			return false;
		}

		if (selectedNumber == null) {
			Toast.makeText(getContext(), R.string.toast_select_number, Toast.LENGTH_SHORT).show();
			return false;
		}

		App.app.hasPhoneRadio();
		return true;
	}

	/*
	* Save
	*/

	private void saveSettings() {
		Logger.d(TAG, "saveSettings");

		if (!preValidate()) {
			return;
		}

		if (!phoneNumbers.isEmpty()) {
			// The selected number is formatted with the PBX country prefix, and the same value is
			// stored as both the phone number and the formatted phone number.
			String formattedNumber = PhoneNumberUtils.formatNumberOutOfCountry(selectedNumber.getPhoneNumber(), App.app.profile.getPbxCountryPrefix());
			App.app.profile.setPhoneNumber(formattedNumber).setFormattedPhoneNumber(formattedNumber).save();
		}
		App.app.profile.setCountryCode(currentCountryCode).save();

		// The dialog stays up until the SetPhoneNumbersResponse handler cancels it.
		showProgressDialog(getString(R.string.updating_phone_numbers));
		EventBus.getDefault().post(new PwEvents.SetPhoneNumbers(this.phoneNumbers));
	}

	/*
	 * Events
	 */

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(PwEvents.GotMobilePhones ev) {
		// Rebuilds the list from the server numbers: each is converted to E.164 with the PBX
		// country prefix and given a flag for the profile's country.
		Logger.d(TAG, "onEvent " + ev);
		cancelProgressDialog();
		phoneNumbers.clear();
		boolean simFound = false;
		for (PhoneNumber phoneNumber: ev.phoneNumbers) {
			String number = PhoneNumberUtils.formatNumberE164(phoneNumber.phoneNumber, App.app.profile.getPbxCountryPrefix());
			int flag = Utils.getCountryIconResId(getContext(), number, App.app.profile.getCountryCode());
			// Compares against the SIM number already normalised to E.164 in onActivityCreated.
			if (!simFound &&  number.equals(simPhoneNumber)) {
				simFound = true;
			}
			CallbackPhoneNumber callbackPhoneNumber = new CallbackPhoneNumber(number, phoneNumber.label, flag);
			callbackPhoneNumber.setSelected(App.app.profile.getPhoneNumber().equals(phoneNumber.phoneNumber));
			// Matching uses the raw server number against the stored profile number, not the E.164
			// form; if several rows match, the last one becomes selectedNumber.
			if (Objects.equals(App.app.profile.getPhoneNumber(), phoneNumber.phoneNumber)) {
				selectedNumber = callbackPhoneNumber;
			}
			phoneNumbers.add(callbackPhoneNumber);
		}
		// When the SIM number is not among the server numbers, it is prepended at index 0,
		// unselected, and every row's selected flag and the selection are cleared.
		if (!simFound && !TextUtils.isEmpty(simPhoneNumber)) {
			for (CallbackPhoneNumber phoneNumber: phoneNumbers) {
				phoneNumber.setSelected(false);
			}
			selectedNumber = null;
			// The SIM row gets a fixed label from resources and a flag derived from the SIM
			// country rather than the profile country.
			CallbackPhoneNumber callbackPhoneNumber = new CallbackPhoneNumber(simPhoneNumber, getString(R.string.current_sim_phone_number), Utils.getCountryIconResId(getContext(), simPhoneNumber, simCountryCode));
			callbackPhoneNumber.setSelected(false);
			phoneNumbers.add(0, callbackPhoneNumber);
		}
		adapter.notifyDataSetChanged();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(PwEvents.LoginSuccessful ev) {
		Logger.d(TAG, "onEvent " + ev.getClass().getSimpleName());
		// Requests the list after login, covering the case where onActivityCreated found no
		// connection.
		EventBus.getDefault().post(new PwEvents.GetMobilePhones());
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(PwEvents.SetPhoneNumbersResponse ev) {
		Logger.d(TAG, "onEvent " + ev.getClass().getSimpleName());
		cancelProgressDialog();

		// Success closes the host activity; failure keeps the screen open and shows the server's
		// message in an error dialog.
		if (ev.success) {
			getActivity().finish();
		} else {
			Utils.showErrorDialog(getActivity(), getResources().getString(R.string.error), ev.message);
		}
	}

	private void requestPermission() {
		// When the system asks for a rationale, a dialog explains it and its OK button sends the
		// request; otherwise the request goes out directly. Code 103 is matched in
		// onRequestPermissionsResult.
		if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
			showPermissionRationale(getString(R.string.rationale_coarse_location_, getString(R.string.app_name)));
		} else {
			requestPermissions(
					new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
					103);
		}
	}

	private void showPermissionRationale(String message) {
		new AlertDialog.Builder(getContext(), R.style.AlertDialog)
				.setTitle(R.string.permission_needed)
				.setMessage(message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						requestPermissions(
								new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
								103);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		Logger.d(TAG, "onRequestPermissionsResult");
		// Only the first result is checked because a single permission is requested; a denial
		// leaves the client disconnected until the next onStart asks again.
		if (requestCode == 103 && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			googleApiClient.connect();
		}
	}

	private void showSimNotDetectedToast() {
		Toast.makeText(getContext(), getString(R.string.sim_number_not_detected), Toast.LENGTH_LONG).show();
	}
}
