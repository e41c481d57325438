/*
 * Runs a dialog-sized screen that links the app to a cash register through a PL2303 USB-to-serial
 * driver, shows the link state and keeps a log. USB attach and detach intents, including the
 * launching one, create or drop the driver, which is stored on the App object. Attaching checks
 * the toggle, whose listener calls openUsbSerial. That method enumerates and configures the port,
 * raises RTS and DTR and sends the register an init. Every status change goes through the two
 * setStatus overloads, which also drive the toggle and the button visibility.
 */
package com.galdetro.ffm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.printer.CashRegister;

import java.text.SimpleDateFormat;
import java.util.Date;

import tw.com.prolific.driver.pl2303.PL2303Driver;

/** USBStatusActivity
 * Передача данных на фискальный регистратор через COM-порт.
 * 
 */

public class USBStatusActivity extends Activity{
	
	@BindView(R.id.text_status) TextView text_status;
	@BindView(R.id.toggle_connect) ToggleButton toggle_connect;
	@BindView(R.id.text_log) TextView text_log;
	@BindView(R.id.button_test) Button button_test;
	@BindView(R.id.button_ok) Button button_ok;
	@BindView(R.id.button_settings) Button button_settings;
	
	/**
	 * Local copy of the driver held by App; getSerial refreshes it from there and setSerial writes
	 * both, so the driver outlives this activity instance.
	 */
	private PL2303Driver mSerial;
	private static final String ACTION_USB_PERMISSION = "com.galdetro.ffm.USB_PERMISSION";
	
	/**
	 * Set only by openUsbSerial, from the model chosen in Preferences, and reused by onTest.
	 */
	private CashRegister mCashRegister;
	
	protected PL2303Driver getSerial(){
		mSerial = ((App)getApplication()).getSerial();
		return mSerial; 
	}
	
	protected void setSerial(PL2303Driver serial){
		App app = (App)getApplication();
		mSerial = serial;
		app.setSerial(mSerial);
	};		
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usb_status);
		getWindow().setLayout(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT
		);
		ButterKnife.bind(this);

		// The result of the open overwrites the checked state, so a failed open flips the toggle
		// back off. That change fires this listener again with false, and closeUsbSerial then does
		// nothing because no connection is up.
		toggle_connect.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked) buttonView.setChecked(openUsbSerial());
			else closeUsbSerial();
		});
		
		//мы можем быть вызваны с каким-то интентом - надо его обработать		
		onNewIntent(getIntent());
	}
	
	@OnClick(R.id.button_test)
	public void onTest(){
		// Each step is logged newest first; an exception from init or test ends the sequence and
		// only its message is logged.
		setStatus("Тест связи");
		try {
			String response = mCashRegister.init();
			if (response!=null){
				setStatus("Устройство ответило: "+response);
				mCashRegister.test();
				setStatus("Тест пройден");
			} else {
				setStatus("Устройство не ответило");
			}
		} catch (Exception e){
			setStatus(e.getMessage());
		}
	}
	
	@OnClick(R.id.button_ok)
	public void onOk(){
		finish();
	}
	
	@OnClick(R.id.button_settings)
	public void onSettings(){
		Intent intent = new Intent(this,SettingActivity.class);
		intent.putExtra("tabIndex",3);
		startActivity(intent);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {		
		// On detach, the null message adds a blank separator line to the log, the toggle is
		// disabled and unchecked, and the shared driver is dropped.
		if (intent.getAction().equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
			//устройство отключено
			setStatus(null);
			setStatus("Кабель отключен");
			toggle_connect.setEnabled(false);
			toggle_connect.setChecked(false);
			
			changeVisibility(false);
			text_status.setText("Подключите устройство");
			text_status.setTextColor(Color.RED);
			setSerial(null);
			
		} else if (intent.getAction().equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
			//устройство подключено
			setStatus(null);
			setStatus("Кабель подключен");
			toggle_connect.setEnabled(true);
			
			changeVisibility(true);
			
			// Fetch the previous driver so that any open connection on it is shut down before it
			// is replaced.
			getSerial();
			closeUsbSerial();
			
			PL2303Driver serial = new PL2303Driver(
					(UsbManager) getSystemService(Context.USB_SERVICE),
					getApplicationContext(),
					ACTION_USB_PERMISSION
					);
									
			setSerial(serial);
			
			// Checking the toggle fires its listener, which calls openUsbSerial on the new driver.
			toggle_connect.setChecked(true);
		}
	}
	
	/**
	 * Shows the text in the header, coloured green for true, red for false and yellow for null,
	 * also logs it and sets the toggle. Null counts as connected, so the toggle ends checked.
	 * Passing false unchecks the toggle, which fires its listener and so calls closeUsbSerial.
	 */
	private void setStatus(String status, Boolean isConnected) {
		text_status.setText(status);		
		
		changeVisibility(isConnected);
		
		if (isConnected==null) {
			text_status.setTextColor(Color.YELLOW);
			setStatus(status);
			isConnected = true;
		}else {			
			text_status.setTextColor(isConnected ? Color.GREEN : Color.RED);
			setStatus(status);
		}
		toggle_connect.setChecked(isConnected);
	}	
	
	private void changeVisibility(Boolean isConnected){
		// True shows only the test button, false shows only settings, and null shows both.
		button_test.setVisibility(isConnected==null || isConnected ? View.VISIBLE : View.GONE);
		button_settings.setVisibility(isConnected!=null && isConnected ? View.GONE : View.VISIBLE);
	}

	/**
	 * Prepends to the log so the newest entry is on top, stamped with minutes and seconds, for
	 * example "07:42 Тест пройден". A null message inserts only an empty line, and does nothing on
	 * an empty log.
	 */
	private void setStatus(String message) {
		CharSequence log = text_log.getText();
		if (log.length()!=0 && message==null){
			text_log.setText("\n"+log);	
		} else if (message!=null) {
			SimpleDateFormat s = new SimpleDateFormat("mm:ss");
			text_log.setText(s.format(new Date()) + " " + message+"\n"+log);
		}				
	}

	private void closeUsbSerial() {
		if (mSerial == null) return;

		// The lines are lowered before end, and only for a live connection; otherwise nothing is
		// logged.
		if (mSerial.isConnected()) {
			mSerial.setRTS(false);
			mSerial.setDTR(false);
			mSerial.end();
			setStatus("Связь разорвана",false);
		}		
	}

	private Boolean openUsbSerial() {
		if (mSerial == null)
			return false;

		// Enumeration runs only when the driver is not already connected.
		if (!mSerial.isConnected()) {

			if (!mSerial.enumerate()) {
				setStatus("Не удалось установить связь",false);
				return false;
				
			} 	else
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {				
					e.printStackTrace();
				}

		}				
		
		String actual_model = Preferences.Common.getCashRegisterType();
		
		mCashRegister = CashRegister.getCashRegister(mSerial, actual_model);
		
		setStatus("Выбранное утройство: "+mCashRegister.getModel());
		
		// Port settings come from CashRegister's static fields whatever model was chosen. When
		// opening fails, only a missing permission or an unsupported chip is logged; any other
		// cause returns false without a log entry.
		if (!mSerial.InitByPortSetting(
				CashRegister.mBaudrate, 
				CashRegister.mDataBits, 
				CashRegister.mStopBits,
				CashRegister.mParity, 
				CashRegister.mFlowControl
			)) {
			if (!mSerial.PL2303Device_IsHasPermission()) {
				setStatus("Ошибка: Cannot open, maybe no permission");
				setStatus("Не удалось установить связь", false);

			} else if (!mSerial.PL2303Device_IsSupportChip()) {
				setStatus(
						"Ошибка: Cannot open, maybe this chip has no support, please use PL2303HXD / RA / EA chip.");
				setStatus("Не удалось установить связь", false);
			}						
			
			return false;

		}
		
		
		//connected, RTS | DTR

		mSerial.setRTS(true);
		mSerial.setDTR(true);

		setStatus("Связь установленна",true);
		
		try {
			// A null reply still counts as an open link: the status turns yellow and true is
			// returned.
			String response = mCashRegister.init();
			if (response!=null){
				setStatus("Устройство ответило: "+response);
			} else {
				setStatus("Устройство не ответило",null);
			}
		} catch (Exception e){
			setStatus(e.getMessage());
		}
		
		return true;
									
	}	
	
}
