/*
 * Collects the options for a new share link on one file or folder and sends them through
 * CreateShareLinkTask. onCreate reads the target from the intent extras, and the entry type,
 * permission set and transfer service from static fields of EntryListFragment. It then builds the
 * labels, expiration fields and switch listeners, plus an internal/public radio group whose
 * listener drives applyInternalPermissions or applyPublicPermissions. The days field and the date
 * text stay in step: typing days rewrites the date, and closing the date picker rewrites the days,
 * which then re-derive the date. The done item runs createLink, a successful result opens
 * ShareLinkActivity, and returning from it closes this screen.
 */
package com.quanoren.aw.android.ui.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.quanoren.aw.android.api.AppSettings;
import com.quanoren.aw.android.api.exception.AnywhereException;
import com.quanoren.aw.android.fts.FileTransferService;
import com.quanoren.aw.android.ui.dialog.LinkPermissionsDialog;
import com.quanoren.aw.android.ui.dialog.MessageDialog;
import com.quanoren.aw.android.ui.fragment.EntryListFragment;
import com.quanoren.aw.android.ui.task.CreateShareLinkTask;
import com.quanoren.aw.android.ui.task.TaskCallback;
import com.quanoren.aw.android.util.AccessScope;
import com.quanoren.aw.android.util.Capability;
import com.quanoren.aw.android.util.PermissionSet;
import com.quanoren.aw.android.util.UiExceptionHandler;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.appserver.shared.resource.ShareLinkRequest;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.util.PathUtils;
import org.apache.commons.io.FilenameUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import sg.edu.nus.nbox.R;

public class CreateLinkActivity extends AppCompatActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
	private String objectName;
	private String uniqueId;
	private String displayName;
	private EditText expirationDaysField;
	/**
	 * Date parts last chosen or computed; 0 means not chosen yet, and the month is zero-based as
	 * in Calendar.
	 */
	private int selectedYear;
	private int selectedMonth;
	private int selectedDay;
	/**
	 * Assigned in initExpirationFields; setExpirationDate dereferences it, so initExpirationFields
	 * must run before any date is computed.
	 */
	private AppSettings apiConfig;
	private TextView expirationDateView;
	private Switch viewSwitch;
	private Switch uploadSwitch;
	private Switch canEditSwitch;
	private MenuItem doneItem;
	/**
	 * Stays false until onCreateOptionsMenu, so the switch changes made while onCreate sets
	 * defaults neither show the permissions dialog nor touch the missing done item.
	 */
	private boolean menuCreated;
	/**
	 * Together with entryType and transferService, read from EntryListFragment's static fields in
	 * onCreate, so those must hold the values for this entry before the activity starts.
	 */
	private PermissionSet permissionState;
	private Entry.EntryType entryType;
	private TextView itemTypeLabel;
	private RelativeLayout officeLayout;
	private FileTransferService transferService;
	private Switch expirationSwitch;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_link_activity);
		
		Intent intent = getIntent();
		uniqueId = intent.getStringExtra("uniqueId");
		objectName = intent.getStringExtra("objectname");
		entryType = EntryListFragment.sharedEntryType;
		permissionState = EntryListFragment.sharedPermissions;
		transferService = EntryListFragment.sharedTransferService;
		
		final ActionBar actionBar = this.getSupportActionBar();
		actionBar.setHomeAsUpIndicator(R.drawable.ic_clear);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		AppSettings config = AppSettings.getInstance(this);
		boolean isWriteInternal = config.hasInternalWriteAccess();
		boolean isWritePublic = config.hasPublicWriteAccess();
		final Set<String> fileExtensions = config.getFileExtensions();
		final Switch generateCodeSwitch = (Switch) findViewById(R.id.generateAccessCodeSwitch);
		final RadioGroup selectCustomRadioGroup = (RadioGroup) findViewById(R.id.radioGroupShareType);
		viewSwitch = (Switch) findViewById(R.id.viewSwitchBar);
		uploadSwitch = (Switch) findViewById(R.id.uploadSwitchBar);
		expirationDateView = (TextView) findViewById(R.id.linkExpDate);
		expirationDaysField = (EditText) findViewById(R.id.linkExpDays);
		officeLayout = (RelativeLayout) findViewById(R.id.msOfficeLayout);
		canEditSwitch = (Switch) findViewById(R.id.canEditSwitchBar);

		// Must run before the radio group listener first fires, because the listener reads
		// officeLayout visibility and the canEditSwitch state set here. It also sets displayName,
		// which getFileExtension reads below.
		setupObjectInfo(isWriteInternal, isWritePublic, fileExtensions);
		
		// Runs before the days TextWatcher is attached at the end of onCreate, so filling in the
		// default days here does not recompute the date; initExpirationFields computes it itself.
		initExpirationFields();
		
		// set listeners
		expirationDateView.setOnClickListener(this);
		canEditSwitch.setOnCheckedChangeListener(this);
		viewSwitch.setOnCheckedChangeListener(this);
		uploadSwitch.setOnCheckedChangeListener(this);

		final String fileExtension = getFileExtension(this.objectName);
		// Registered before selectDefaultShareType so that the selection made there can run this
		// listener and apply the permission defaults for the chosen type.
		selectCustomRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId)
					{
						switch (checkedId) {
						case R.id.radioInternal:
							{
								// Re-enabled before applyInternalPermissions because
								// setPermissionSwitches clears edit only while the switch is
								// enabled, so an edit switch left disabled by a public selection
								// would otherwise keep its old state.
								if (officeLayout.getVisibility() == View.VISIBLE) {
									if (!canEditSwitch.isEnabled()) {
										canEditSwitch.setChecked(true);
										canEditSwitch.setEnabled(true);
									}
								}

								applyInternalPermissions(generateCodeSwitch, fileExtension, fileExtensions);
								break;
							}
						case R.id.radioPublic:
							{
								// Runs before edit is disabled, so setPermissionSwitches can still
								// clear edit while it is enabled; edit is then kept off, because
								// public links here never carry edit when the office layout is
								// shown.
								applyPublicPermissions(generateCodeSwitch);
								if (officeLayout.getVisibility() == View.VISIBLE) {
									canEditSwitch.setChecked(false);
									canEditSwitch.setEnabled(false);
								}
								break;
							}
						}
					}
				});

		// set radio shareType
		setPublicOptionEnabled(selectCustomRadioGroup);

		selectDefaultShareType(selectCustomRadioGroup);

		// set default value for switchbars
		applyDefaultSwitchState(generateCodeSwitch);

		expirationSwitch = (Switch) findViewById(R.id.linkExpSwitch);

		// When expiration is not optional the switch is hidden and never gets a listener, and the
		// hint shows the maximum days instead; when it is optional the hint is hidden.
		if (!supportsExpirationPolicy()) {
			showMaxDaysHint();
	
			final Switch expirationSwitchBar = (Switch) findViewById(R.id.linkExpSwitch);
			expirationSwitchBar.setVisibility(View.GONE);
		} else {
			final TextView maxDaysDescription = (TextView) findViewById(R.id.maxDaysToShare);
			expirationSwitch.setOnCheckedChangeListener(this);
			maxDaysDescription.setVisibility(View.GONE);
		}
		
		//Add Listener for 'days' field
		expirationDaysField.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s)
			{
				// Reads the field rather than the Editable and trims it; an empty field leaves the
				// date text as it is.
				String days = expirationDaysField.getText().toString().trim();
				boolean nonEmpty = (days.length() > 0);
				// if -> there is entry in the days text box
				if (nonEmpty)
					applyExpirationDays(days);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.create_link_menu, menu);
		// Kept for setDoneEnabled, which dims and disables this item when no permission switch is
		// on.
		doneItem = menu.findItem(R.id.doneButton);
		menuCreated = true;
	
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		
		switch (item.getItemId()) {
			case android.R.id.home: {
					// Closes without creating a link.
					finish();
				break;
			}		
			case R.id.doneButton: {
					createLink();
				break;
			}
			default: {
				handled = super.onOptionsItemSelected(item);
			}
		}

		return handled;
	}

	//click events
	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
			case R.id.linkExpDate:
				{
					// The picker opens only when a date is already shown; setExpirationDate with 0
					// days falls back to the default days for any date part not yet chosen.
					String currentDate = expirationDateView != null ? expirationDateView.getText().toString()
							: "";
					if (!currentDate.isEmpty())
						setExpirationDate(false, 0);
					break;
				}
			case R.id.linkExpDaysId:
				{
					expirationDaysField.requestFocus();
					break;
				}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		switch (buttonView.getId()) {
			case R.id.linkExpSwitch:
				{
					// Turning the switch on re-runs initExpirationFields; menuCreated is true by
					// then, so it writes the days field back with its own value, which fires the
					// TextWatcher and re-derives the date from those days.
					setExpirationVisible(isChecked);
					
					if (isChecked) {
						initExpirationFields();
					} else {
						expirationDaysField.clearFocus();
					}
					break;
				}
			case R.id.canEditSwitchBar:
			case R.id.uploadSwitchBar:
				{
					// Re-checks that at least one of view, upload or edit is still on.
					refreshDoneState();
					break;
				}
			case R.id.viewSwitchBar:
				{
					refreshDoneState();
					
					// Edit depends on view: unchecking view unchecks edit and makes it
					// unclickable. That setChecked calls back into this method through the edit
					// switch's listener, so refreshDoneState runs again with edit off.
					if (!isChecked) {
						canEditSwitch.setChecked(false);
						canEditSwitch.setClickable(false);
					} else {
						canEditSwitch.setClickable(true);
					}
					break;
				}
		}
	}
	
	private void refreshDoneState()
	{
		// Does nothing before the menu exists. After that, turning the last permission switch off
		// shows LinkPermissionsDialog and disables done, and any switch on enables done again.
		if (menuCreated) {
			if (!anyPermissionChecked()) {
				final LinkPermissionsDialog dialog = new LinkPermissionsDialog(
						CreateLinkActivity.this,
						this.getResources().getString(
								R.string.createLink_LinkPermissions_description), false);
				dialog.show();				
				setDoneEnabled(false);
			} else {
				setDoneEnabled(true);
			}
		}
	}
	
	private void setExpirationVisible(boolean isChecked)
	{
		TextView linkExpDaysLabel = (TextView) findViewById(R.id.linkExpDaysId);
		TextView linkExpDateLabel = (TextView) findViewById(R.id.linkExpDateId);
		
		if (!isChecked) {
			expirationDateView.setVisibility(View.INVISIBLE);
			expirationDaysField.setVisibility(View.INVISIBLE);
			// Both the value views and the labels change: the values are hidden but keep their
			// space, and the labels take a dimmed colour while expiration is off.
			linkExpDaysLabel.setTextColor(getResources().getColor(android.R.color.tab_indicator_text));
			linkExpDateLabel.setTextColor(getResources().getColor(android.R.color.tab_indicator_text));
		} else {
			expirationDateView.setVisibility(View.VISIBLE);
			expirationDaysField.setVisibility(View.VISIBLE);
			linkExpDaysLabel.setTextColor(getResources().getColor(R.color.colorActionModeStatusBar));
			linkExpDateLabel.setTextColor(getResources().getColor(R.color.colorActionModeStatusBar));
		}
	}
	
	private void setDoneEnabled(boolean doneFlag)
	{
		if (doneItem != null) {
			doneItem.setEnabled(doneFlag);
		}
		
		// Full alpha 255 marks the icon as active; 100 shows it dimmed while done is disabled.
		if (doneFlag) {
			doneItem.getIcon().setAlpha(255);
		} else {
			doneItem.getIcon().setAlpha(100);
		}
	}

	private void createLink()
	{
		int daysToShare;
		// The days field is validated even when the expiration switch is off, so an empty,
		// non-numeric, zero or negative value always stops here with a dialog.
		String daysToShareValue = this.expirationDaysField.getText().toString();

		try {
			daysToShare = Integer.parseInt(daysToShareValue);

			if (daysToShare <= 0) {
				final MessageDialog dialog = new MessageDialog(
						CreateLinkActivity.this,
						getResources().getString(R.string.createLinkDialog_negativeDayToShare), false);
				dialog.show();
			} else {
				boolean isExpirationEnabled = expirationSwitch.isChecked();
				// A link is public exactly when the internal button is not checked.
				boolean isPublic = !((RadioButton) findViewById(R.id.radioInternal)).isChecked();
				ShareLinkRequest.PermissionType permissionType = getSelectedPermissionType();
				boolean generateAccessCode = ((Switch) findViewById(R.id.generateAccessCodeSwitch)).isChecked();

				new CreateShareLinkTask(
						CreateLinkActivity.this,
						new TaskCallback<String>() {
							@Override
							public void onSuccess(String result)
							{
								// The result is the link, optionally followed by a comma and an
								// access code: "L,C" opens with link L and code C, "L" opens with
								// an empty code that openShareLink leaves out, and an empty result
								// opens nothing.
								if (!result.isEmpty()) {
									final String[] params = result.split(",");
									if (params.length > 1) {
										openShareLink(params[0], params[1]);
									} else {
										openShareLink(params[0], "");
									}
								}
							}

							@Override
							public void onError(AnywhereException error)
							{
								UiExceptionHandler.handleException(CreateLinkActivity.this, error);
							}
						}, objectName, uniqueId, isExpirationEnabled ? Integer.valueOf(daysToShare) : null,
						isPublic, generateAccessCode, permissionType, transferService).execute();
			}
		} catch (NumberFormatException nfe) {
			//catches illegal characters
			final MessageDialog dialog = new MessageDialog(
					CreateLinkActivity.this,
					getResources().getString(R.string.createLinkDialog_invalidDaysToShareMessage), false);
			dialog.show();
		}
	}
	
	private void applyExpirationDays(String days)
	{
		int iDays;					
		final String message = this.getResources().getString(
				R.string.createLinkDialog_invalidDaysToShareMessage);

		// Only positive whole numbers change the date: "5" sets it to today plus 5 days, "0" or
		// "-3" leave it unchanged, and text such as "abc" or a lone "-" shows the invalid days
		// dialog.
		if (!Strings.isNullOrEmpty(days)) {				
			try {
				iDays = Integer.parseInt(days);

				if (iDays > 0) {
					// Cleared so that setExpirationDate takes every part from the newly computed
					// date rather than keeping a date picked earlier.
					this.selectedYear = 0;
					this.selectedMonth = 0;
					this.selectedDay = 0;
					setExpirationDate(true, iDays);
				}
			} catch (NumberFormatException nfe) {
				final MessageDialog dialog = new MessageDialog(
						CreateLinkActivity.this,
						message, false);
				dialog.show();
			}
		}
	}
	
	private void setExpirationDate(boolean fillOnly, int days)
	{
		final Calendar calendar = Calendar.getInstance();
		// Passing 0 days means the default days from the settings are added to today instead.
		int defaultDays = (int) apiConfig.getDefaultDaysToShare();
		// number of days to add
		calendar.add(Calendar.DAY_OF_MONTH, days == 0 ? defaultDays
				: days);

		// keep a date part already chosen, otherwise take the computed one
		this.selectedYear = this.selectedYear == 0 ? calendar.get(Calendar.YEAR) : this.selectedYear;
		this.selectedMonth = this.selectedMonth == 0 ? calendar.get(Calendar.MONTH) : this.selectedMonth;
		this.selectedDay = this.selectedDay == 0 ? calendar.get(Calendar.DAY_OF_MONTH) : this.selectedDay;

		// With fillOnly the date text is only rewritten; otherwise a picker opens on the stored
		// date and writes its choice back to the text and to the stored parts.
		if (fillOnly) {
			this.expirationDateView.setText(
					(this.selectedMonth + 1) + "/"
							+ this.selectedDay + "/" + this.selectedYear);
		} else {
			final DatePickerDialog dateDialog = new DatePickerDialog(
					CreateLinkActivity.this,
					R.style.DatePickerDialogTheme,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view,
								int year, int monthOfYear,
								int dayOfMonth)
						{
							selectedYear = year;
							selectedMonth = monthOfYear;
							selectedDay = dayOfMonth;
							expirationDateView
									.setText((monthOfYear + 1)
											+ "/" // we're adding 1 because January's value is 0
											+ dayOfMonth
											+ "/" + year);
						}
					},
					// on opening a datepicker, show the selected date
					this.selectedYear, this.selectedMonth,
					this.selectedDay);

			// creating a calendar and setting it to the next
			// day, this is to be set on the datePickerDialog to
			// set the minimum date
			final Calendar calendarMin = Calendar.getInstance();
			calendarMin.add(Calendar.DAY_OF_MONTH, 1);
			// The earliest selectable date is tomorrow, measured from the current time.
			dateDialog.getDatePicker().setMinDate(calendarMin.getTimeInMillis());

			// When expiration is not optional the picker is also capped at today plus the maximum
			// days to share.
			if (!supportsExpirationPolicy()) {
				final Calendar calendarMax = Calendar.getInstance();
				calendarMax.add(Calendar.DAY_OF_MONTH,  (int) this.apiConfig.getMaxDaysToShare());
				dateDialog.getDatePicker().setMaxDate(calendarMax.getTimeInMillis());
			}
						
			dateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					try {
						Calendar currentDate = Calendar.getInstance();
						Calendar expirationDate = new GregorianCalendar();
					    // The text is parsed back as MM/dd/yyyy, the same form both writers
					    // produce; if parsing fails the days field is left unchanged.
					    expirationDate.setTime(new SimpleDateFormat("MM/dd/yyyy")
					    			  .parse(expirationDateView.getText().toString()));		
						
					    // Writing the days field fires the TextWatcher, which resets the stored
					    // parts and recomputes the date text from this count, so the two fields
					    // end up consistent.
					    int numberOfDays = daysBetween(currentDate.getTime(), expirationDate.getTime());
						
					    expirationDaysField.setText(Integer
								.toString(numberOfDays));
					} catch (ParseException e) {
					}
				}
			});
	
			dateDialog.show();
		}
	}
	
	private int daysBetween(Date date1, Date date2) {
		  // The picked date parses to midnight, so the raw difference falls short of whole days.
		  // At 10:00 today with a date three days ahead, the difference is 2 days 14 hours,
		  // integer division gives 2, and the +1 yields 3; tomorrow gives 0 + 1 = 1.
		  long interval = (date2.getTime() - date1.getTime()) / (TimeUnit.DAYS.toMillis(1));
		  
		  return (int) interval + 1;
	}
		
	private void showMaxDaysHint()
	{
		final TextView maxDaysDescription = (TextView) findViewById(R.id.maxDaysToShare);
		final Long maxDaysToShare = AppSettings.getInstance(this).getMaxDaysToShare();
		// The maximum days from the settings are formatted into the hint string resource.
		maxDaysDescription.setText(String.format(
				getString(R.string.createLink_maximumDaysToShareText), maxDaysToShare.toString()));
	}
	
	private void initExpirationFields()
	{
		apiConfig = AppSettings.getInstance(this);
		
		String expirationDate = expirationDateView.getText().toString();
		String numberOfDays = expirationDaysField.getText().toString();
		
		// The default days are filled in only when the field is empty and the menu does not exist
		// yet, that is, during onCreate; later calls write the current text back unchanged.
		if (Strings.isNullOrEmpty(numberOfDays) && !menuCreated) {
			expirationDaysField.setText(Long.toString(this.apiConfig
					.getDefaultDaysToShare()));	
		} else {
			expirationDaysField.setText(numberOfDays);
		}
		if (!Strings.isNullOrEmpty(expirationDate)) {			
			expirationDateView.setText(expirationDate);
		} else {
			// With no date shown yet, today plus the default days is formatted as MM/dd/yyyy, the
			// form the dismiss listener parses.
			Calendar currentDate = Calendar.getInstance();
			currentDate.add(Calendar.DAY_OF_MONTH, (int) this.apiConfig
					.getDefaultDaysToShare());
			Date newDate = currentDate.getTime();
			SimpleDateFormat sdf = new SimpleDateFormat( "MM/dd/yyyy");
			String date = sdf.format(newDate);
			expirationDateView.setText(date);
		}
	}
		
	private void setupObjectInfo(boolean isWriteInternal, boolean isWritePublic, final Set<String> fileExtensions)
	{
		itemTypeLabel = (TextView) findViewById(R.id.folderOrfileLabel);
		TextView objectLabel = (TextView) findViewById(R.id.folderOrfileName);
		// displayName is the last path element of objectName; getFileExtension and openShareLink
		// read it later.
		displayName = PathUtils.getName(this.objectName);
		objectLabel.setText(displayName);
		RelativeLayout permissionLayout = (RelativeLayout) findViewById(R.id.permissionLayout);
				
		if (isFileEntry()) {			
			itemTypeLabel.setText(R.string.description_fileIcon);
			updatePermissionLayout(permissionLayout, true);
		} else {
			itemTypeLabel.setText(R.string.description_folderIcon);
			updatePermissionLayout(permissionLayout, false);
		}
		updateEditSwitch(displayName, isWriteInternal, isWritePublic, fileExtensions);
	}
	
	private void updatePermissionLayout(RelativeLayout permissionLayout, boolean isFile)
	{
		// The permission layout is shown only for folders, and only when the API version is at
		// least VERSION_210.
		if (AppSettings.getInstance(this).getApiVersion().isLessThan(RestApiVersion.VERSION_210) || isFile) {			
			permissionLayout.setVisibility(View.GONE);
		}
	}
	
	private void setPublicOptionEnabled(RadioGroup selectCustomRadioGroup)
	{
		// The public option can be chosen only with the PUBLIC scope and when canSharePublicly
		// allows it.
		selectCustomRadioGroup.findViewById(R.id.radioPublic).setEnabled(
				permissionState.getScopes().contains(AccessScope.PUBLIC)
				&& canSharePublicly());
	}
	
	private void applyInternalPermissions(Switch generateCodeSwitch, final String fileExtension, final Set<String> fileExtensions)
	{
		// Read without write; cannotViewButWrite below is the opposite, write without read.
		boolean canReadInternal = permissionState.getCapabilities().contains(
				Capability.READ_INTERNAL)
				&& !permissionState.getCapabilities().contains(Capability.WRITE_INTERNAL);
		boolean cannotViewButWrite = !permissionState.getCapabilities().contains(Capability.READ_INTERNAL)
				&& permissionState.getCapabilities().contains(Capability.WRITE_INTERNAL);
		// fileExtension holds getFileExtension's result, which is null for folders.
		boolean cannotViewCanEdit = matchesSetEntry(fileExtension, fileExtensions)
				&& permissionState.getCapabilities().contains(Capability.EDIT)
				|| (!isFileEntry() && permissionState.getCapabilities().contains(Capability.EDIT));
	
		// Clickability is restored first because an earlier selection may have locked one of these
		// switches on.
		viewSwitch.setClickable(true);
		uploadSwitch.setClickable(true);
		
		// Branches in order: read only with edit gives view and edit checked and upload disabled;
		// read only gives view locked on; write only gives upload locked on with view disabled;
		// otherwise both switches stay enabled with view checked, and edit is kept only in the
		// last branch.
		if (canReadInternal && cannotViewCanEdit) {
			viewSwitch.setChecked(true);
			canEditSwitch.setChecked(true);
			setPermissionSwitches(true, false, true, generateCodeSwitch);
		} else if (canReadInternal) {
			viewSwitch.setChecked(true);
			viewSwitch.setClickable(false);
			setPermissionSwitches(true, false, false, generateCodeSwitch);
		} else if (cannotViewButWrite) {
			uploadSwitch.setChecked(true);
			uploadSwitch.setClickable(false);
			setPermissionSwitches(false, true, false, generateCodeSwitch);
		} else if (!cannotViewCanEdit) {
			viewSwitch.setChecked(true);
			setPermissionSwitches(true, true, false, generateCodeSwitch);
		} else {
			viewSwitch.setChecked(true);
			canEditSwitch.setChecked(true);
			setPermissionSwitches(true, true, true, generateCodeSwitch);
		}				
	}
	
	private void applyPublicPermissions(Switch generateCodeSwitch)
	{
		// Read is assumed whenever the PUBLIC scope is present without WRITE_PUBLIC, whether or
		// not READ_PUBLIC is granted.
		boolean canReadPublic = permissionState.getScopes().contains(
				AccessScope.PUBLIC)
				&& !permissionState.getCapabilities().contains(Capability.WRITE_PUBLIC);
		boolean cannotViewButWrite = permissionState.getScopes().contains(
				AccessScope.PUBLIC)
				&& permissionState.getCapabilities().contains(Capability.WRITE_PUBLIC)
				&& !permissionState.getCapabilities().contains(Capability.READ_PUBLIC);

		// Every branch passes canEdit false, so edit is cleared whenever its switch is enabled.
		if (canReadPublic) {
			viewSwitch.setChecked(true);
			viewSwitch.setClickable(false);
			setPermissionSwitches(true, false, false, generateCodeSwitch);
		} else if (cannotViewButWrite) {
			uploadSwitch.setChecked(true);
			uploadSwitch.setClickable(false);
			setPermissionSwitches(false, true, false, generateCodeSwitch);
		} else {
			viewSwitch.setChecked(true);
			setPermissionSwitches(true, true, false, generateCodeSwitch);
		}
	}
	
	private boolean canSharePublicly()
	{
		boolean hasPublicAccess = permissionState.getScopes().contains(
				AccessScope.PUBLIC)
				&& permissionState.isPublicLinkEnabled();
		boolean hasLinkAccess = permissionState.getCapabilities().contains(
				Capability.READ_PUBLIC);
		boolean hasLinkUploadAccess = permissionState.getCapabilities().contains(
				Capability.WRITE_PUBLIC);

		// A file needs READ_PUBLIC, while a folder needs either READ_PUBLIC or WRITE_PUBLIC; both
		// also need the PUBLIC scope and public links enabled.
		boolean canSharePublicly = isFileEntry()? 
				(hasPublicAccess && hasLinkAccess) : (hasPublicAccess && (hasLinkAccess || hasLinkUploadAccess)); 

		return canSharePublicly;
	}
	
	private void selectDefaultShareType(RadioGroup selectCustomRadioGroup)
	{
		// Public is preferred whenever it is allowed, and internal is used otherwise.
		if (canSharePublicly()) {
			selectCustomRadioGroup.check(R.id.radioPublic);
		} else {
			selectCustomRadioGroup.check(R.id.radioInternal);
		}
	}
	
	private void openShareLink(String shareLink, String accessCode)
	{
		
		final Intent intent = new Intent(this, ShareLinkActivity.class);
		intent.putExtra("objectName", displayName);
		intent.putExtra("linkPath", shareLink);

		if (!Strings.isNullOrEmpty(accessCode)) {
			intent.putExtra("accessCode", accessCode);
		}
		// The request code 1234 is matched in onActivityResult.
		startActivityForResult(intent, 1234);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	
		// Any result from ShareLinkActivity with this code, whatever its result code, also closes
		// this screen.
		if (requestCode == 1234) {
				finish();
		}
	}
	
	private Boolean isVersion200OrLater()
	{
		return AppSettings.getInstance(this).getApiVersion()
				.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200);
	}
	
	private void applyDefaultSwitchState(Switch generateCodeSwitch)
	{
		// Below VERSION_200 the access code switch stays locked in whatever state the layout gives
		// it.
		if (!isVersion200OrLater()) {
			generateCodeSwitch.setClickable(false);
			generateCodeSwitch.setEnabled(false);
		} else {
			AppSettings config = AppSettings.getInstance(this);
			if (config.isAccessCodeForced()) {
				generateCodeSwitch.setChecked(true);
				generateCodeSwitch.setClickable(false);
				generateCodeSwitch.setEnabled(false);
			} else if (((RadioButton) findViewById(R.id.radioPublic)).isChecked()
					&& config.isPublicAccessCodeForced()) {
				generateCodeSwitch.setChecked(true);
				generateCodeSwitch.setClickable(false);
				generateCodeSwitch.setEnabled(false);
			}
		}
	}

	private Boolean supportsExpirationPolicy()
	{
		boolean result = false;
		AppSettings config = AppSettings.getInstance(this);
		// Expiration counts as optional only from VERSION_300 on and only when the settings allow
		// it; otherwise false is returned.
		if (config.getApiVersion()
				.isGreaterThanOrEqualTo(RestApiVersion.VERSION_300)) {
			result = config.isExpirationOptional();
		}
		
		return result;
	}	
	
	private boolean anyPermissionChecked()
	{
		return viewSwitch.isChecked()
				|| uploadSwitch.isChecked()
				|| canEditSwitch.isChecked();		
	}
	
	/**
	 * Upload is also cleared when both read and write are allowed, so that case starts as view
	 * only. Edit is cleared only while its switch is enabled. The access code switch is checked and
	 * locked when an access code is forced globally, or on public links while public is selected,
	 * and stays locked below VERSION_200.
	 */
	private void setPermissionSwitches(boolean readEnable, boolean writeEnable, boolean canEdit, Switch generateCodeSwitch)
	{
		viewSwitch.setEnabled(readEnable);
		uploadSwitch.setEnabled(writeEnable);
		// Runs before view is cleared so the edit check uses the switch's current enabled state.
		if (canEditSwitch.isEnabled() && !canEdit) {
			canEditSwitch.setChecked(false);
		}
			
		if (!readEnable) {
			viewSwitch.setChecked(false);
		}
		if (!writeEnable || (readEnable && writeEnable)) {
			uploadSwitch.setChecked(false);
		}
			
		final AppSettings appConfig = AppSettings.getInstance(this);
	
		boolean forceAccessCode = appConfig.isAccessCodeForced()
				|| (((RadioButton) findViewById(R.id.radioPublic)).isChecked() && appConfig.isPublicAccessCodeForced());
		if (forceAccessCode) {
			if (!generateCodeSwitch.isSelected()) {
				generateCodeSwitch.setChecked(forceAccessCode);
			}
		}
		
		// Unlocked only when no access code is forced and the API version is at least VERSION_200.
		generateCodeSwitch.setClickable(!forceAccessCode && isVersion200OrLater());
		generateCodeSwitch.setEnabled(!forceAccessCode && isVersion200OrLater());
	}	
	
	private ShareLinkRequest.PermissionType getSelectedPermissionType()
	{
		ShareLinkRequest.PermissionType permissionType = null;
		
		// Checked in order of most permissions first. View, upload and edit give READ_WRITE_EDIT.
		// Upload with edit but no view gives WRITE_ONLY, since edit is ignored without view. Edit
		// alone, or nothing checked, gives null.
		if (viewSwitch.isChecked() && uploadSwitch.isChecked() && canEditSwitch.isChecked())
		{
			permissionType = ShareLinkRequest.PermissionType.READ_WRITE_EDIT;
		} else if (viewSwitch.isChecked() && uploadSwitch.isChecked()) {
			permissionType = ShareLinkRequest.PermissionType.READ_WRITE;
		} else if (viewSwitch.isChecked() && canEditSwitch.isChecked()) {
			permissionType = ShareLinkRequest.PermissionType.READ_EDIT;
		} else if (viewSwitch.isChecked()) {
			permissionType = ShareLinkRequest.PermissionType.READ_ONLY;
		} else if (uploadSwitch.isChecked()) {
			permissionType = ShareLinkRequest.PermissionType.WRITE_ONLY;
		}
			
		return permissionType;
	}
	
	private boolean isFileEntry()
	{
		return entryType == Entry.EntryType.FILE;
	}

	private boolean matchesSetEntry(String fileExtension, Set<String> entrySet)
	{
		// False when the set is null or the extension is null or empty; otherwise the set's
		// contains decides.
		return entrySet != null && !Strings.isNullOrEmpty(fileExtension) ? entrySet.contains(fileExtension) : false;
	}

	private String getFileExtension(String objectName)
	{
		// The argument is not read: the extension comes from displayName, so displayName must be
		// set first. A file named "report.docx" gives "docx", and folders give null.
		String extension = this.isFileEntry() ? FilenameUtils.getExtension(this.displayName) : null;
		return extension;
	}
	
	private void updateEditSwitch(String displayName, boolean isWriteInternal, boolean isWritePublic, final Set<String> fileExtensions)
	{
		final String fileExtension = getFileExtension(displayName);
		boolean canEditExtension = matchesSetEntry(fileExtension, fileExtensions);
		boolean hasEditPermission = permissionState.getCapabilities().contains(Capability.EDIT);

		// Edit is unavailable unless internal and public write, the EDIT capability and, for
		// files, an extension in the configured set are all present; in that case the office
		// layout is hidden.
		if (!isWriteInternal || (isFileEntry() && !canEditExtension) || !isWritePublic
				|| !hasEditPermission) {
			canEditSwitch.setChecked(false);
			canEditSwitch.setEnabled(false);
			officeLayout.setVisibility(View.GONE);
		} else {
			// A file here always has an allowed extension and gets the edit label; a folder has no
			// extension and gets the create-or-edit label and description.
			if (canEditExtension) {
				canEditSwitch.setText(this.getResources().getString(
						R.string.createLink_can_edit_switchbar_label));
			} else {
				canEditSwitch.setText(this.getResources().getString(
						R.string.createLink_can_create_edit_switchbar_label));

				TextView descr = (TextView) findViewById(R.id.canEditDesc);
				descr.setText(this.getResources().getString(
						R.string.createLink_can_create_edit_description));
			}
		}
	}
}
