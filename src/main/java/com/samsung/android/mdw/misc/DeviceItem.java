/*
 * Keeps one known device's record: its ids, network addresses, account data, library version and
 * competition settings. Callers fill a new item through the setters, match it against stored items
 * with checkSameDevice, and merge a fresh report into the stored one with update, which returns
 * whether anything changed. Each device id, and each mother device id, exists in up to three
 * linked forms: a full id, a shortened id and a disguised id. The setters and the disguised-id
 * getters derive missing forms through the static converters at the bottom, and they only ever
 * fill empty slots. getSignature builds the human-readable label that every log line in the class
 * uses.
 */
package com.samsung.android.mdw.misc;

import com.samsung.android.mdw.def.DefBargeIn;
import com.samsung.android.mdw.def.DefBinaryType;
import com.samsung.android.mdw.def.DefConnect;
import com.samsung.android.mdw.def.DefDevice;
import com.samsung.android.mdw.def.DefScoreType;
import com.samsung.android.mdw.util.MdwEnvironment;
import com.samsung.android.mdw.util.log.MdwCompetitorLog;
import com.samsung.android.mdw.util.log.MdwCustomLog;
import com.samsung.android.mdw.util.log.MdwLog;
import com.samsung.android.mdw.util.log.debug.MdwDebugLog;

public class DeviceItem {
	private static final String TAG = DeviceItem.class.getSimpleName();
	
	// MEMBERS
	private int     mNecessaryExtraTime;
	/**
	 * Set once at construction and never changed by this class.
	 */
	protected long  mTsCreated;
	/**
	 * Moved by update when a field really changed, by reset, by copy (which takes the source's
	 * value) and by setTsUpdated.
	 */
	protected long  mTsUpdated;
	
	private String  mDeviceOs;
	private String	mDeviceId;
	/**
	 * Filled lazily by getDeviceDisguisedId and by the id setters when empty; update and
	 * checkSameDevice match devices on this value.
	 */
	private String  mDeviceDisguisedId;
	private String  mDeviceShortenId;
	
	private String  mGroupId;
	
	private String  mIpAddress;
	private String  mBtAddress;
	private String	mDisplayName;
	private String  mName;
	
	private String  mMdwLibVersion;
	
	private String  mAccGuid;
	private String  mAccSvcId;
	private String  mAccToken;
	private String  mAccProvider;
	private String  mAccIssuedServerUri;
	
	/**
	 * The enum fields use NotDefined or Unknown as "no information", which update treats as a
	 * value to ignore.
	 */
	private DefBinaryType  mBinaryType;
	private DefDevice.Type mDeviceType;
	private DefBargeIn     mBargeIn;
	private DefScoreType   mCompeteScoreType;
	
	private String  mMotherDeviceId;
	private String  mMotherDeviceDisguisedId;
	private String  mMotherDeviceShortenId;
	
	// FLAGS
	private int mProtocols;
		
	// CONSTURCTOR
	public DeviceItem(){
		// Basic Values
		mNecessaryExtraTime = 0;
		mTsCreated = System.currentTimeMillis();
		mTsUpdated = System.currentTimeMillis();

		// Device Id
		mDeviceOs = "";
		// Every string starts empty rather than null, because the methods below call length() and
		// equals() on these fields without null checks.
		mDeviceId = "";
		mDeviceDisguisedId = "";
		mDeviceShortenId = "";
		mGroupId  = "";
		
		// Device Addresses
		mIpAddress = "";
		mBtAddress = "";
		mDisplayName = "";
		mName = "";	
		
		// Information
		mMdwLibVersion = MdwEnvironment.getVersion();

		// Account
		mAccGuid = "";
		mAccSvcId = "";
		mAccToken = "";
		mAccIssuedServerUri = "";
		mAccProvider = "";
		
		// Mother
		mMotherDeviceId = "";
		mMotherDeviceDisguisedId = "";
		mMotherDeviceShortenId = "";
		
		// Flags
		mBargeIn = DefBargeIn.Clear;
		mBinaryType = DefBinaryType.NotDefined;
		mDeviceType = DefDevice.Type.Mobile;
		// SpeechPower is also the value that update refuses to replace, so an item still holding
		// this default keeps it through every update.
		mCompeteScoreType = DefScoreType.SpeechPower;
		// Protocols form a bit mask that maskProtocol widens with OR; the start value is Unknown's
		// integer form.
		mProtocols  = DefConnect.Protocol.Unknown.getInt();
	}
	
	// MASK PROTOCOLS
	public boolean maskProtocol(int protocols){
		// Bits are only added, never removed; input that getSpecified rejects leaves the mask as
		// it was and returns false. setProtocols is the only way to overwrite or clear the mask.
		if(DefConnect.Protocol.getSpecified(protocols) == false){
			return false;
		}
		mProtocols = mProtocols | protocols;
		return true;
	}
	
	// CHECK SAME DEVICE
	public boolean checkSameDevice(DeviceItem deviceItem){
		// Two items count as the same device when their disguised ids match or their non-empty
		// shortened ids match; either one is enough.
		boolean bRet = false;
		String  strTemp = "";
		
		if(deviceItem == null){
			return false;
		}
		
		// check length
		strTemp = deviceItem.getDeviceDisguisedId();
		// The getter may first fill the other item's disguised id from its full or shortened id.
		// If it is still empty, the items never match, even when their shortened ids are equal.
		if(strTemp.length() == 0){
			return false;
		}
		
		if(deviceItem.getDeviceDisguisedId().equals(this.getDeviceDisguisedId())){
			bRet = true;
		}
		
		// An empty shortened id on the other item never counts as a match, so two items without
		// shortened ids are compared by disguised id alone.
		if( (deviceItem.getDeviceShortenId().length() > 0) &&
			(deviceItem.getDeviceShortenId().equals(this.getDeviceShortenId())) ){
			bRet = true;
		}
		
		return bRet;
	}

	// UPDATE DEVICE ITEM
	public boolean update(DeviceItem deviceItem){
		boolean bRet = false;
		
		// Precondition: the incoming report must yield a disguised id. The getter may derive one,
		// so a report carrying only a full or shortened id still passes.
		if(deviceItem.getDeviceDisguisedId().length() == 0){
			MdwLog.e(this.TAG, "[" + this.getSignature() + "] has no device recognizble id");
			return false;
		}
		
		// Only a report for the same device is merged. Both getters may lazily fill their own
		// disguised id before this comparison.
		if(this.getDeviceDisguisedId().equals(deviceItem.getDeviceDisguisedId()) == false){
			MdwLog.e(this.TAG, "[" + this.getSignature() + "] is not for this");
			return false;
		}
		
		// NECESSARY TIME
		if(this.getNecessaryExtraTime() != deviceItem.getNecessaryExtraTime()){
			MdwDebugLog.d(this.TAG, "[" + this.getSignature() + "]'s NecessaryExtraTime [" + this.getNecessaryExtraTime() + 
								"] -> [" + deviceItem.getNecessaryExtraTime() + "]");
			this.setNecessaryExtraTime(deviceItem.getNecessaryExtraTime());
			bRet = true;
		}	
		
		// PROTOCOL
		if(DefConnect.Protocol.have(this.getProtocols(), deviceItem.getProtocols()) == false){
			MdwLog.i(this.TAG, "[" + this.getSignature() + "]'s Protocols Changed");
			MdwCompetitorLog.i(this.TAG, "[" + this.getSignature() + "]'s Protocols [" + this.getProtocols() +
								"] -> [" + deviceItem.getProtocols() + "]");
			
			this.maskProtocol(deviceItem.getProtocols());
			bRet = true;
		}
		
		// ========================================================================================
		// UPDATE 
		// ========================================================================================
		// OS
		if( (deviceItem.getDeviceOs().length() != 0) &&
			(this.getDeviceOs().equals(deviceItem.getDeviceOs()) == false)){
			// This field and every later string field follow one rule: a value is taken only when
			// the incoming one is non-empty and differs, so an empty report never erases stored
			// data.
			MdwDebugLog.i(this.TAG, "[" + this.getSignature() + "]'s DeviceOs [" + this.getDeviceOs() +
								"] -> [" + deviceItem.getDeviceOs() + "]");
			this.setDeviceOs(deviceItem.getDeviceOs());
			bRet = true;
		}
		
		// GROUP ID
		if( (deviceItem.getGroupId().length() != 0) &&
			(this.getGroupId().equals(deviceItem.getGroupId()) == false)){
			MdwDebugLog.d(this.TAG, "[" + this.getSignature() + "]'s GroupId [" + this.getGroupId() +
								"] -> [" + deviceItem.getGroupId() + "]");
			this.setGroupId(deviceItem.getGroupId());
			bRet = true;
		}
		
		// DisplayName
		if( (deviceItem.getDisplayName().length() != 0) &&
			(this.getDisplayName().equals(deviceItem.getDisplayName()) == false)){
			MdwCompetitorLog.i(this.TAG, "[" + this.getSignature() + "]'s DisplayName [" + this.getDisplayName() +
								"] -> [" + deviceItem.getDisplayName() + "]");
			this.setDisplayName(deviceItem.getDisplayName());
			bRet = true;
		}
		
		// IP Address
		if( (this.getIpAddress().length() == 0 || this.getIpAddress().equals("0.0.0.0")) &&
			(deviceItem.getIpAddress().length() != 0)){
			MdwDebugLog.d(this.TAG, "[" + this.getSignature() + "]'s IpAddress [" + this.getIpAddress() +
								"] -> [" + deviceItem.getIpAddress() + "]");
			this.setIpAddress(deviceItem.getIpAddress());
			bRet = true;
		}
		
		// BT Address
		if( (deviceItem.getBtAddress().length() != 0) &&
			(this.getBtAddress().equals(deviceItem.getBtAddress()) == false)){
			MdwDebugLog.d(this.TAG, "[" + this.getSignature() + "]'s BtAddress [" + this.getBtAddress() +
								"] -> [" + deviceItem.getBtAddress() + "]");
			this.setBtAddress(deviceItem.getBtAddress());
			bRet = true;
		}
		
		// NAME
		if( (deviceItem.getName().length() != 0) &&
			(this.getName().equals(deviceItem.getName()) == false)){
			MdwCompetitorLog.d(this.TAG, "[" + this.getSignature() + "]'s Name [" + this.getName() +
								"] -> [" + deviceItem.getName() + "]");
			this.setName(deviceItem.getName());
			bRet = true;
		}
		
		// MDW VERSION
		if( (deviceItem.getMdwLibVersion().length() != 0) &&
			(this.getMdwLibVersion().equals(deviceItem.getMdwLibVersion()) == false)){
			MdwDebugLog.i(this.TAG, "[" + this.getSignature() + "]'s MdwLibVersion [" + this.getMdwLibVersion() +
								"] -> [" + deviceItem.getMdwLibVersion() + "]");
			this.setMdwLibVersion(deviceItem.getMdwLibVersion());
			bRet = true;
		}
		
		// BARGE-IN
		if( (deviceItem.getBargeIn() != DefBargeIn.NotDefined) &&
			(this.getBargeIn() != deviceItem.getBargeIn())){
			// An incoming NotDefined is treated as "no information" and never replaces the stored
			// value; the same holds for binary type and for a device type of Unknown.
			MdwDebugLog.i(this.TAG, "[" + this.getSignature() + "]'s DefBargeIn [" + this.getBargeIn() +
								"] -> [" + deviceItem.getBargeIn() + "]");
			this.setBargeIn(deviceItem.getBargeIn());
			bRet = true;
		}
		
		// BINARY TYPE
		if( (deviceItem.getBinaryType() != DefBinaryType.NotDefined) &&
			(this.getBinaryType() != deviceItem.getBinaryType())){
			MdwDebugLog.d(this.TAG, "[" + this.getSignature() + "]'s DefBinaryType [" + this.getBinaryType() +
								"] -> [" + deviceItem.getBinaryType() + "]");
			this.setBinaryType(deviceItem.getBinaryType());
			bRet = true;
		}
		
		// DEVICE TYPE
		if( (deviceItem.getDeviceType() != DefDevice.Type.Unknown) &&
			(this.getDeviceType() != deviceItem.getDeviceType())){
			MdwDebugLog.i(this.TAG, "[" + this.getSignature() + "]'s DeviceType [" + this.getDeviceType() +
								"] -> [" + deviceItem.getDeviceType() + "]");
			this.setDeviceType(deviceItem.getDeviceType());
			bRet = true;
		}
		
		// ACC GUID
		if( (deviceItem.getAccGuid().length() != 0) &&
			(this.getAccGuid().equals(deviceItem.getAccGuid()) == false)){
			MdwDebugLog.d(this.TAG, "[" + this.getSignature() + "]'s AccGuid [" + this.getAccGuid() +
								"] -> [" + deviceItem.getAccGuid() + "]");
			this.setAccGuid(deviceItem.getAccGuid());
			bRet = true;
		}
		
		// ACC SVC ID
		if( (deviceItem.getAccSvcId().length() != 0) &&
			(this.getAccSvcId().equals(deviceItem.getAccSvcId()) == false)){
			MdwDebugLog.d(this.TAG, "[" + this.getSignature() + "]'s AccSvcId [" + this.getAccSvcId() +
								"] -> [" + deviceItem.getAccSvcId() + "]");
			this.setAccSvcId(deviceItem.getAccSvcId());
			bRet = true;
		}
		
		// ACC TOKEN
		if( (deviceItem.getAccToken().length() != 0) &&
			(this.getAccToken().equals(deviceItem.getAccToken()) == false)){
			// Only the fact of the change is logged; the token value itself is not.
			MdwDebugLog.d(this.TAG, "[" + this.getSignature() + "]'s AccToken Changed");
			this.setAccToken(deviceItem.getAccToken());
			bRet = true;
		}
		
		// ACC ISSUED SERVER
		if( (deviceItem.getAccIssuedServerUri().length() != 0) &&
			(this.getAccIssuedServerUri().equals(deviceItem.getAccIssuedServerUri()) == false)){
			MdwDebugLog.d(this.TAG, "[" + this.getSignature() + "]'s AccIssuedServerUri [" + this.getAccIssuedServerUri() +
								"] -> [" + deviceItem.getAccIssuedServerUri() + "]");
			this.setAccIssuedServerUri(deviceItem.getAccIssuedServerUri());
			bRet = true;
		}
		
		// ACC PROVIDER
		if( (deviceItem.getAccProvider().length() != 0) &&
			(this.getAccProvider().equals(deviceItem.getAccProvider()) == false)){
			MdwDebugLog.d(this.TAG, "[" + this.getSignature() + "]'s AccProvider [" + this.getAccProvider() +
					"] -> [" + deviceItem.getAccProvider() + "]");
			this.setAccProvider(deviceItem.getAccProvider());
			bRet = true;
		}
		
		// SCORE TYPE
		if( (deviceItem.getScoreType() != DefScoreType.NotDefined) &&
			(this.getScoreType() != deviceItem.getScoreType()) &&
			(this.getScoreType() != DefScoreType.SpeechPower)){
			// Three conditions apply: the incoming type is defined, it differs, and the current
			// type is not SpeechPower. Example: current Other and incoming X give X, but a current
			// SpeechPower is kept whatever arrives.
			MdwCompetitorLog.i(this.TAG, "[" + this.getSignature() + "]'s DefScoreType [" + this.getScoreType() +
								"] -> [" + deviceItem.getScoreType() + "]");
			this.setScoreType(deviceItem.getScoreType());
			bRet = true;
		}

		// ============================================================
		// DEVICE ID
		// ============================================================
		String strRequestedDid = deviceItem.getDeviceId();
		String strRequestedSid = deviceItem.getDeviceShortenId();
		String strCurrentDid   = this.getDeviceId();
		// These values are read before any setter runs. If setDeviceId below derives a shortened
		// id, the next check still sees the old empty value and lets the requested shortened id
		// replace the derived one; setDeviceShortenId warns when the two differ.
		String strCurrentSid   = this.getDeviceShortenId();
		
		// DEVICE ID UPDATE
		if( (strCurrentDid.length() == 0) && (strRequestedDid.length() > 0)){
			MdwCompetitorLog.i(this.TAG, "[" + this.getSignature() + "]'s DeviceId Updated");
			this.setDeviceId(strRequestedDid);
		}
		
		// SHORTEN DEVICE ID UPDATE
		if( (strCurrentSid.length() == 0) && (strRequestedSid.length() > 0) ){
			MdwCompetitorLog.i(this.TAG, "[" + this.getSignature() + "]'s DeviceSid Updated");
			this.setDeviceShortenId(strRequestedSid);
		}
		
		// ============================================================
		// MOTHER DEVICE ID
		// ============================================================
		strRequestedDid = deviceItem.getMotherDeviceId();
		strRequestedSid = deviceItem.getMotherDeviceShortenId();
		strCurrentDid   = this.getMotherDeviceId();
		strCurrentSid   = this.getMotherDeviceShortenId();
		
		// MOTHER DEVICE ID UPDATE
		if( (strCurrentDid.length() == 0) && (strRequestedDid.length() > 0)){
			MdwCompetitorLog.i(this.TAG, "[" + this.getSignature() + "]'s MotherDeviceId Updated");
			this.setMotherDeviceId(strRequestedDid);
		}

		// SHORTEN MOTHER DEVICE ID UPDATE
		if( (strCurrentSid.length() == 0) && (strRequestedSid.length() > 0) ){
			MdwCompetitorLog.i(this.TAG, "[" + this.getSignature() + "]'s MotherDeviceSid Updated");
			this.setMotherDeviceShortenId(strRequestedSid);
		}
		
		
		// The timestamp moves only when a tracked field changed, so callers can use mTsUpdated as
		// the time of the last real change.
		if(bRet == true){
			this.mTsUpdated = System.currentTimeMillis();
		}
		 
		return bRet;
	}

	// GETTER - NECESSARY EXTRA TIME
	public int getNecessaryExtraTime() {
		return mNecessaryExtraTime;
	}
	
	// SETTER - NECESSARY EXTRA TIME
	public void setNecessaryExtraTime(int necessaryExtraTime) {
		this.mNecessaryExtraTime = necessaryExtraTime;
	}
	
	// GETTER - PROTOCOL
	public int getProtocols(){
		return this.mProtocols;
	}
	
	// SETTER - PROTOCOL
	public void setProtocols(int protocols){
		this.mProtocols = protocols;
	}
	
	// GETTER - TIME STAMP : CREATED 
	public long getTsCreated() {
		return mTsCreated;
	}

	// GETTER - TIME STAMP : UPDATED
	public long getTsUpdated() {
		return mTsUpdated;
	}
	
	// SETTER - TIMESTAMP : UPDATED
	public void setTsUpdated(long tsUpdated) {
		mTsUpdated = tsUpdated;
	}

	// GETTER - DEVICE OS TYPE
	public String getDeviceOs() {
		return mDeviceOs;
	}

	// SETTER - DEVICE OS TYPE
	public void setDeviceOs(String deviceOs) {
		mDeviceOs = deviceOs;
	}
	
	// GETTER - DEVICE GROUP ID
	public String getGroupId() {
		return mGroupId;
	}

	// SETTER - DEIVCE GROUP ID
	public void setGroupId(String groupId) {
		mGroupId = groupId;
	}
	
	// GETTER - DEVICE ID
	public String getDeviceId() {
		return this.mDeviceId;
	}
	
	// SETTER - DEVICE ID
	public void setDeviceId(String deviceId) {
		// An empty id is refused and logged, so this setter cannot clear the id; reset and copy
		// assign the field directly instead.
		if(deviceId.length() == 0){
			MdwLog.e(this.TAG, "requested device id is Mt");
			return;
		}
		this.mDeviceId = deviceId;
		
		// Derived forms only fill empty slots, so a shortened or disguised id set earlier is kept
		// even if it does not match this id.
		if(this.mDeviceShortenId.length() == 0){
			String deviceShortenId = DeviceItem.convertDeviceId2Shorten(deviceId);
			if(deviceShortenId.length() > 0){
				// setDeviceShortenId also fills an empty disguised id from the shortened form. The
				// block below then finds it already set, so the disguised id ends up in the padded
				// form made by convertShortenId2Disguised.
				this.setDeviceShortenId(deviceShortenId);
			}
		}
		
		if(this.mDeviceDisguisedId.length() == 0){
			String deviceDisguisedId = DeviceItem.convertDeviceId2Disguised(deviceId);
			if(deviceDisguisedId.length() > 0){
				this.mDeviceDisguisedId = deviceDisguisedId;
			}
		}
	}
	
	// GETTER - DEVICE DISGUISED ID
	public String getDeviceDisguisedId() {
		// The disguised id is derived on demand, so this getter can change the object. A full id
		// is preferred over a shortened one as the source.
		if(this.mDeviceDisguisedId.length() == 0){
			// getSignature reads the id fields directly rather than through this getter; otherwise
			// this log call would recurse while the disguised id is empty.
			MdwDebugLog.w(this.TAG, "did is MT : " + this.getSignature());
			
			// 1. Set if you have DID
			if(this.mDeviceId.length() > 0){
				this.mDeviceDisguisedId = convertDeviceId2Disguised(this.mDeviceId);
			}
			else if(this.mDeviceShortenId.length() > 0){
				this.mDeviceDisguisedId = convertShortenId2Disguised(this.mDeviceShortenId);
			}
		}
		
		// The result can still be empty when neither a full nor a shortened id is known; callers
		// such as update and checkSameDevice reject that case.
		if(this.mDeviceDisguisedId.length() == 0){
			MdwLog.w(this.TAG, "Device disguised id is MT : " + this.getSignature());
		}
		
		return mDeviceDisguisedId;
	}
	
	// SETTER - DEVICE DISGUISED ID
	public void setDeviceDisguisedId(String deviceDisguisedId) {
		this.mDeviceDisguisedId = deviceDisguisedId;
	}
	
	// GETTER - SHORTEN DEVICE ID
	public String getDeviceShortenId() {
		return mDeviceShortenId;
	}

	// SETTER - SHORTEN DEVICE ID
	public void setDeviceShortenId(String deviceShortenId) {
		// Only a string of exactly ShortenIdLength characters is accepted; anything else,
		// including an empty string, is ignored after logging.
		if(deviceShortenId.length() != DefDevice.ShortenIdLength){
			MdwLog.e(this.TAG, "it's not shortened. Will not set");
			return;
		}
		
		// Replacing a different shortened id is allowed but logged as a warning, since matching in
		// checkSameDevice depends on this value.
		if( (this.mDeviceShortenId.length() != 0) &&
		    (this.mDeviceShortenId.equals(deviceShortenId) == false)){
			// An already set Sid is going to be overwritten
			MdwLog.w(this.TAG, "Warn! Sid will be changed [" + this.mDeviceShortenId + "] -> [" + deviceShortenId + "]");
		}
				
		this.mDeviceShortenId = deviceShortenId;
		
		// Set Disguised Id
		if(this.mDeviceDisguisedId.length() == 0){
			String disguisedId = convertShortenId2Disguised(deviceShortenId);
			MdwDebugLog.d(this.TAG, "[" + deviceShortenId + "][" + deviceShortenId.length() + "] makes [" + 
					            disguisedId + "][" + disguisedId.length() + "]");
			
			// convertShortenId2Disguised returns an empty string for invalid input, so checking
			// for the full IdMaxLength keeps a failed conversion out of the field.
			if(disguisedId.length() == DefDevice.IdMaxLength){
				this.mDeviceDisguisedId = disguisedId;
				MdwDebugLog.d(this.TAG, "Did set");
			}
		}
	}
	
	// GETTER - MOTHER DEVICE ID
	public String getMotherDeviceId() {
		return mMotherDeviceId;
	}
	
	// SETTER - MOTHER DEVICE ID
	public void setMotherDeviceId(String motherDeviceId) {
		
		// Mirrors setDeviceId for the mother device: empty input is refused, and the shortened and
		// disguised forms are derived only into empty slots.
		if(motherDeviceId.length() == 0){
			MdwLog.e(this.TAG, "requested mother device id is Mt");
			return;
		}
		
		this.mMotherDeviceId = motherDeviceId;
		
		if(this.mMotherDeviceShortenId.length() == 0){
			String motherDeviceShortenId = DeviceItem.convertDeviceId2Shorten(motherDeviceId);
			if(motherDeviceShortenId.length() > 0){
				this.setMotherDeviceShortenId(motherDeviceShortenId);
			}
		}
		
		if(this.mMotherDeviceDisguisedId.length() == 0){
			String motherDeviceDisguisedId = DeviceItem.convertDeviceId2Disguised(motherDeviceId);
			if(motherDeviceDisguisedId.length() > 0){
				this.mMotherDeviceDisguisedId = motherDeviceDisguisedId;
			}
		}
	}
	
	// GETTER - MOTHER DEVICE DISGUISED ID
	public String getMotherDeviceDisguisedId() {
		// Same lazy derivation as getDeviceDisguisedId, but without logging; the full mother id is
		// preferred over the shortened one.
		if(this.mMotherDeviceDisguisedId.length() == 0){
			// 1. Set if you have DID
			if(this.mMotherDeviceId.length() > 0){
				this.mMotherDeviceDisguisedId = DeviceItem.convertDeviceId2Disguised(this.mMotherDeviceId);
			}	
			else if(this.mMotherDeviceShortenId.length() > 0){
				this.mMotherDeviceDisguisedId = DeviceItem.convertShortenId2Disguised(this.mMotherDeviceShortenId);
			}
		}
		
		return this.mMotherDeviceDisguisedId;
	}
	
	// SETTER - MOTHER DEVICE DISGUISED ID
	public void setMotherDeviceDisguisedId(String motherDeviceDisguisedId) {
		this.mMotherDeviceDisguisedId = motherDeviceDisguisedId;
	}
	
	// GETTER - MOTHER SHORTEN DEVICE ID
	public String getMotherDeviceShortenId() {
		return mMotherDeviceShortenId;
	}
	
	// SETTER - MOTHER SHORTEN DEVICE ID
	public void setMotherDeviceShortenId(String deviceShortenId) {
		// Mirrors setDeviceShortenId: exact length required, an overwrite is warned about, and the
		// disguised form is filled only if the conversion yields a full-length string.
		if(deviceShortenId.length() != DefDevice.ShortenIdLength){
			MdwLog.e(this.TAG, "mother device requested id is not shortened. Will not set");
			return;
		}
	
		if( (this.mMotherDeviceShortenId.length() != 0) && 
            (this.mMotherDeviceShortenId.equals(deviceShortenId) == false)){
			MdwLog.w(this.TAG, "Warn! Mother Sid will be changed [" + this.mMotherDeviceShortenId + "] -> [" + deviceShortenId + "]");
		}
		
		this.mMotherDeviceShortenId = deviceShortenId;

		// Set Disguised Id
		if(this.mMotherDeviceDisguisedId.length() == 0){
			String disguisedId = convertShortenId2Disguised(deviceShortenId);
			MdwDebugLog.d(this.TAG, "[" + deviceShortenId + "][" + deviceShortenId.length() + "] makes [" + 
		                   disguisedId + "][" + disguisedId.length() + "]");
			if(disguisedId.length() == DefDevice.IdMaxLength){
				this.mMotherDeviceDisguisedId = disguisedId;
				MdwDebugLog.d(this.TAG, "Did set for mother");
			}
		}
	}

	// GETTER - DISPLAY NAME
	public String getDisplayName() {
		return this.mDisplayName;
	}
	
	// SETTER - DISPLAY NAME
	public void setDisplayName(String displayName) {
		this.mDisplayName = displayName;
	}
	
	// GETTER - IP ADDRESS
	public String getIpAddress(){
		return this.mIpAddress;
	}
	
	// SETTER - IP ADDRESS
	public void setIpAddress(String ipAddress){
		this.mIpAddress = ipAddress;
	}
	
	// GETTER - BT SOCKET ADDRESS
	public String getBtAddress(){
		return this.mBtAddress;
	}
	
	// SETTER - BT SOCKET ADDRESS
	public void setBtAddress(String btAddress){
		this.mBtAddress = btAddress;
	}
		
	// GETTER - DEVICE NAME
	public String getName(){
		return this.mName;
	}
	
	// SETTER - DEVICE NAME
	public void setName(String name){
		this.mName = name;
	}
	
	// GETTER - MDW LIB VERSION	
	public String getMdwLibVersion(){
		return this.mMdwLibVersion;
	}
	
	// SETTER - MDW LIB VERSION
	public void setMdwLibVersion(String version){
		this.mMdwLibVersion = version;
	}
	
	// GETTER - USE BARGE-IN
	public DefBargeIn getBargeIn(){
		return mBargeIn;
	}
	
	// SETTER - USE BARGE-IN
	public void setBargeIn(DefBargeIn barge){
		this.mBargeIn = barge;
	}
	
	// GETTER - USE BINARY OPERATION.
	public DefBinaryType getBinaryType(){
		return mBinaryType;
	}
	
	// SETTER - USE BINARY OPERATION.
	public void setBinaryType(DefBinaryType binary){
		this.mBinaryType = binary;
	}
	
	// GETTER - DEVICE TYPE
	public DefDevice.Type getDeviceType(){
		return this.mDeviceType;
	}
	
	// SETTER - DEVICE TYPE
	public void setDeviceType(DefDevice.Type deviceType){
		this.mDeviceType = deviceType;
	}
	
	// GETTER - ACCOUNT GUID
	public String getAccGuid() {
		return mAccGuid;
	}

	// SETTER - ACCOUNT GUID
	public void setAccGuid(String accGuid) {
		mAccGuid = accGuid;
	}
	
	// GETTER - ACCOUNT SERVICE ID
	public String getAccSvcId() {
		return mAccSvcId;
	}

	// SETTER - ACCOUNT SERVICE ID
	public void setAccSvcId(String accSvcId) {
		mAccSvcId = accSvcId;
	}
	
	// GETTER - ACCOUNT TOKEN
	public String getAccToken() {
		return mAccToken;
	}

	// SETTER - ACCOUNT TOKEN
	public void setAccToken(String accToken) {
		mAccToken = accToken;
	}
	
	// GETTER - ACCOUNT ISSUED SEVER URL
	public String getAccIssuedServerUri(){
		return mAccIssuedServerUri;
	}
	
	// SETTER - ACCOUNT ISSUED SEVER URL
	public void setAccIssuedServerUri(String uri){
		mAccIssuedServerUri = uri;
	}
		
	// GETTER - ACCOUNT PROVIDER
	public String getAccProvider(){
		return mAccProvider;
	}
	
	// SETTER - ACCOUNT PROVIDER
	public void setAccProvider(String provider){
		mAccProvider = provider;
	}
	
	// GETTER - SCORE TYPE
	public DefScoreType getScoreType(){
		return this.mCompeteScoreType;
	}
	
	// SETTER - SCORE TYPE
	public void setScoreType(DefScoreType scoreType){
		this.mCompeteScoreType = scoreType;
	}

	// SUPPORT SNIPER SHOT?
	public boolean supportSniper(){
		// True when the version has at least three dot-separated parts and major and minor are at
		// least 1. The build part must also contain "xx"/"XX" or be a number of at least 31. Major
		// and minor are not compared with the reference beyond that. Examples: "1.1.31" and
		// "2.5.40" give true, while "1.1.30" and "0.9.99" give false. A non-numeric part outside
		// the "xx" case gives false.
		String str = this.getMdwLibVersion();
		// Only the build part of this reference is parsed; its major and minor parts are never
		// read.
		String strVersion = "1.1.31";
		
		//
		// MAJOR . MINOR . BUILD NUMBER
		//
		
		// CHECK LENGTH
		if(str.length() == 0)
			return false;
		
		// Strings of five characters or fewer are refused before splitting, so "1.1.9" gives false
		// even though its parts are numeric.
		if(str.length() <= 5)
			return false;
		
		// STRING CHECK
		String token[] = str.split("\\.");
		String tokenRef[] = strVersion.split("\\.");
		
		if(token.length < 3)
			return false;
		
		try {
			// MAJOR VERSION
			if( (token[0] == null) || (Integer.parseInt(token[0]) < 1))
				return false;

			// MINOR VERSION
			if( (token[1] == null) || (Integer.parseInt(token[1]) < 1))
				return false;
		} catch (NumberFormatException e) {
			return false;
		}
	
		//
		// BUILD NUMBER
		//
		if(token[2] == null) {
			return false;	
		}
		
		// This check runs before any number parsing, so a build such as "1xx" or "XX" passes
		// without being numeric.
		if(	(token[2].contains("xx")) || (token[2].contains("XX")) || (token[2].equalsIgnoreCase("xx")) ){
			return true;
		}
		
		if(tokenRef.length > 2 && tokenRef[2] != null){
			int buildNumberSrc;
			try {
				buildNumberSrc = Integer.parseInt(token[2]);
			} catch (NumberFormatException e) {
				return false;
			}
			int buildNumberRef = Integer.parseInt(tokenRef[2]);
			
			// A build of zero or a negative build is refused, so "1.1.0" and "1.1.-5" give false.
			if( (buildNumberSrc <= 0) || (buildNumberRef <= 0))
				return false;			

			if(buildNumberSrc >= buildNumberRef)
				return true;
			
		}		
		
		return false;
	}
	
	// GET SIGNATURE
	public String getSignature(){
		String strRet = "";
		
		String strBtAddr  = this.getBtAddress();
		String strIpAddr  = this.getIpAddress();
		String strDispId  = this.getDisplayName();
		String strName    = this.getName();
		String strDeviceId;
		
		// The fields are read directly to avoid the lazy getter, which itself logs through this
		// method. The full id is preferred, then the disguised id, then the shortened id.
		if(this.mDeviceId.length() > 0){
			strDeviceId = this.mDeviceId;
		}
		else if(this.mDeviceDisguisedId.length() > 0){
			strDeviceId = this.mDeviceDisguisedId;
		}
		else{
			strDeviceId = this.mDeviceShortenId;
		}
		
		
		// A display name counts as missing when it is empty or contains one of four spellings of
		// "unknown". Example: "Unknown TV" falls through to the device name, while "unKnown"
		// matches none of the four spellings and is used as is.
		if(	(strDispId.length() <= 0) ||
			(strDispId.contains("unknown")) || 
			(strDispId.contains("UNKNOWN")) || 
			(strDispId.contains("UnKnown")) || 
			(strDispId.contains("Unknown"))){
			if( (strName.length() <= 0) ||
				(strName.contains("unknown")) || 
				(strName.contains("UNKNOWN")) || 
				(strName.contains("UnKnown")) || 
				(strName.contains("Unknown"))){
				if(strDeviceId.length() > 0){
					strDispId = strDeviceId;
				}
				else{
					// NO ID AT ALL : USE THE ADDRESS
					if(DefConnect.Protocol.have(this.getProtocols(), DefConnect.Protocol.Bt.getInt()) == true){
						strDispId = strBtAddr;
					}
					else{
						strDispId = strIpAddr;
					}
					
					if(strDispId.length() == 0){
						strDispId = "Unknown";
					}
				}
			}
			else{
				strDispId = strName;
			}
		} 

		strRet = strDispId;
		
		return strRet;
	}
	
	// GET UID
	public String getUid(){
		String strRet = "";
		
		// The fallback order is full device id, then BT address, then IP address. The result is
		// empty only when all three are empty.
		strRet = this.getDeviceId();
		if(strRet.length() == 0){
			strRet = this.getBtAddress();
		}
		
		if(strRet.length() == 0){
			strRet = this.getIpAddress();
		}
		
		return strRet;
	}
	
	// RESET
	public void reset(){
		// Protocols, score type and the creation timestamp are not touched here and survive a
		// reset.
		this.setNecessaryExtraTime(0);
		
		this.setDeviceOs("");
		
		this.setDisplayName("");
		
		this.setIpAddress("");
		this.setBtAddress("");
		
		this.setGroupId("");
		
		this.setName("");
		
		this.setMdwLibVersion(MdwEnvironment.getVersion());
		this.setBargeIn(DefBargeIn.Clear);
		this.setBinaryType(DefBinaryType.NotDefined);
		this.setDeviceType(DefDevice.Type.Mobile);
		
		this.setAccGuid("");
		this.setAccSvcId("");
		this.setAccToken("");
		this.setAccIssuedServerUri("");
		this.setAccProvider("");
		
		// The ids are assigned directly because their setters refuse empty strings and would keep
		// the old values.
		this.mDeviceId = "";
		this.mDeviceDisguisedId = "";
		this.mDeviceShortenId = "";
		
		this.mMotherDeviceId = "";
		this.mMotherDeviceDisguisedId = "";
		this.mMotherDeviceShortenId = "";
		
		this.mTsUpdated = System.currentTimeMillis();
	}

	// COPY
	public boolean copy(DeviceItem deviceItem){
		
		// VALUES
		this.setNecessaryExtraTime(deviceItem.getNecessaryExtraTime());
		// Protocols are overwritten, not ORed, so the copy matches the source's mask exactly.
		this.setProtocols(deviceItem.getProtocols());
		
		// The update timestamp is taken from the source, while this object keeps its own creation
		// time.
		this.setTsUpdated(deviceItem.getTsUpdated());
		
		// OS STRING
		this.setDeviceOs(deviceItem.getDeviceOs());

		this.setGroupId(deviceItem.getGroupId());
	
		this.setDisplayName(deviceItem.getDisplayName());
		
		// ADDRESSES
		this.setIpAddress(deviceItem.getIpAddress());
		this.setBtAddress(deviceItem.getBtAddress());
		
		// NAME
		this.setName(deviceItem.getName());

		// VERSION
		this.setMdwLibVersion(deviceItem.getMdwLibVersion());
		
		// COMPETITION TYPE
		this.setBargeIn(deviceItem.getBargeIn());
		this.setBinaryType(deviceItem.getBinaryType());
		
		// DEVICE TYPE
		this.setDeviceType(deviceItem.getDeviceType());
		
		// IDENTIFIERS
		this.mDeviceId = deviceItem.getDeviceId();
		// The ids are assigned directly, so no derivation or length checks run; each derived form
		// is copied as the source holds it. The source's disguised-id getters may first fill the
		// source's own fields.
		this.mDeviceDisguisedId = deviceItem.getDeviceDisguisedId();
		this.mDeviceShortenId = deviceItem.getDeviceShortenId();
		
		// MOTHER DEVICE
		this.mMotherDeviceId = deviceItem.getMotherDeviceId();
		this.mMotherDeviceDisguisedId = deviceItem.getMotherDeviceDisguisedId();
		this.mMotherDeviceShortenId = deviceItem.getMotherDeviceShortenId();
	
		// The account token is not among the copied fields, so this object keeps its own token.
		this.setAccGuid(deviceItem.getAccGuid());
		this.setAccSvcId(deviceItem.getAccSvcId());
		
		// ISSUDER
		this.setAccIssuedServerUri(deviceItem.getAccIssuedServerUri());
		
		// PROVIDER
		this.setAccProvider(deviceItem.getAccProvider());
		
		// COMPE TYPE
		this.setScoreType(deviceItem.getScoreType());
		
		// Always returns true; there is no failure path, and a null argument is not checked.
		return true;
	}
	
	public void showDeviceItem(){
		// An empty tag selects the MdwCompetitorLog branch below, which also prints the full and
		// shortened device ids.
		this.showDeviceItem("");
	}
	
	// SHOW DEVICE ITEM
	public void showDeviceItem(String strTag){
		boolean bCustomize = false;
		
		// A non-empty tag routes most lines to MdwCustomLog under that tag, but the mother ids
		// still go to MdwDebugLog under the class TAG.
		if(strTag.length() > 0){
			bCustomize = true;
		}
		
		if(bCustomize == true){
			// DISPLAY NAME
			if(this.mDisplayName.length() > 0){
				MdwCustomLog.i(strTag, "** DisplayName : " + this.mDisplayName);
			}
			
			// DEVICE ID
			MdwCustomLog.i(strTag, "** DeviceDid : " + this.mDeviceDisguisedId);
			
			// MOTHER DEVICE ID
			if(this.mMotherDeviceId.length() > 0){
				MdwDebugLog.i(this.TAG, "** MotherDeviceId : " + this.mMotherDeviceId);
			}
			if(this.mMotherDeviceDisguisedId.length() > 0){
				MdwDebugLog.i(this.TAG, "** MotherDeviceDid : " + this.mMotherDeviceDisguisedId);
			}
			if(this.mMotherDeviceShortenId.length() > 0){
				MdwDebugLog.i(this.TAG, "** MotherDeviceSid : " + this.mMotherDeviceShortenId);
			}
	
			// PROTOCOL
			MdwCustomLog.i(strTag, "** Protocols : " + this.mProtocols);
			
			// ADDRESSES
			if(this.mIpAddress.length() > 0){
				MdwCustomLog.d(strTag, "** IpAddress : " + this.mIpAddress);
			}
			if(this.mBtAddress.length() > 0){
				MdwCustomLog.d(strTag, "** BtAddress : " + this.mBtAddress);
			}
			// DEVICE TYPE
			MdwCustomLog.i(strTag, "** DeviceType : " + this.mDeviceType);
			
			// MDW VERSION
			if(this.mMdwLibVersion.length() > 0){
				MdwCustomLog.i(strTag, "** Version : " + this.mMdwLibVersion);
			}
			
			// Default values (SpeechPower, Clear, NotDefined) are left out of the dump, so only
			// settings that differ from the defaults appear.
			if(this.mCompeteScoreType != DefScoreType.SpeechPower){
				MdwCustomLog.i(strTag, "** ScoreType : " + this.mCompeteScoreType);
			}
			
			// COMPETITION INFORMATION.
			if(this.mBargeIn != DefBargeIn.Clear){
				MdwCustomLog.i(strTag, "** BargeIn : " + this.mBargeIn);
			}
			if(this.mBinaryType != DefBinaryType.NotDefined){
				MdwCustomLog.i(strTag, "** BinaryType : " + this.mBinaryType);
			}
			
			if(this.mAccGuid.length() > 0){
				MdwCustomLog.d(strTag, "** AccGuid : " + this.mAccGuid);
			}
			
			if(this.mAccSvcId.length() > 0){
				MdwCustomLog.d(strTag, "** AccSvcId : " + this.mAccSvcId);
			}
			
			// ACCOUNT TOKEN
			if(this.mAccToken.length() > 0){
				// Only the presence of a token is shown, masked as "****", in both branches.
				MdwCustomLog.d(strTag, "** AccToken : ****");
			}
			
			// ACCOUNT ISSUED SERVER
			if(this.mAccIssuedServerUri.length() > 0){
				MdwCustomLog.d(strTag, "** AccIssuedServerUri : " + this.mAccIssuedServerUri);
			}
			
			// ACCOUNT PROVIDER
			if(this.mAccProvider.length() > 0){
				MdwCustomLog.d(strTag, "** AccProvider : " + this.mAccProvider);
			}
			
			if(this.mGroupId.length() > 0){
				MdwCustomLog.d(strTag, "** GroupId : " + this.mGroupId);
			}
			
			if(this.mName.length() > 0){
				MdwCustomLog.i(strTag, "** Name : " + this.mName);
			}
			
			// OS TYPE
			if(this.mDeviceOs.length() > 0){
				MdwCustomLog.i(strTag, "** DeviceOs : " + this.mDeviceOs);
			}
		}
		else{
			// DISPLAY NAME
			MdwCompetitorLog.i(this.TAG, "** DisplayName : " + this.mDisplayName);
			
			// DEVICE ID
			MdwCompetitorLog.i(this.TAG, "** DeviceId : " + this.mDeviceId);
			// Unlike the tagged branch, the ids here are printed even when empty, and the full
			// device id is included.
			MdwCompetitorLog.i(this.TAG, "** DeviceDid : " + this.mDeviceDisguisedId);
			MdwCompetitorLog.i(this.TAG, "** DeviceSid : " + this.mDeviceShortenId);
			
			// MOTHER DEVICE ID
			if(this.mMotherDeviceId.length() > 0){
				MdwCompetitorLog.i(this.TAG, "** MotherDeviceId : " + this.mMotherDeviceId);
			}
			if(this.mMotherDeviceDisguisedId.length() > 0){
				MdwCompetitorLog.i(this.TAG, "** MotherDeviceDisguisedId : " + this.mMotherDeviceDisguisedId);
			}
			if(this.mMotherDeviceShortenId.length() > 0){
				MdwCompetitorLog.i(this.TAG, "** MotherDeviceShortenId : " + this.mMotherDeviceShortenId);
			}
	
			// PROTOCOL
			MdwCompetitorLog.i(this.TAG, "** Protocols : " + this.mProtocols);
			
			// ADDRESSES
			if(this.mIpAddress.length() > 0){
				MdwCompetitorLog.d(this.TAG, "** IpAddress : " + this.mIpAddress);
			}
			if(this.mBtAddress.length() > 0){
				MdwCompetitorLog.d(this.TAG, "** BtAddress : " + this.mBtAddress);
			}
			// DEVICE TYPE
			MdwCompetitorLog.i(this.TAG, "** DeviceType : " + this.mDeviceType);
			
			// MDW VERSION
			if(this.mMdwLibVersion.length() > 0){
				MdwCompetitorLog.i(this.TAG, "** Version : " + this.mMdwLibVersion);
			}
			
			if(this.mCompeteScoreType != DefScoreType.SpeechPower){
				MdwCompetitorLog.i(this.TAG, "** ScoreType : " + this.mCompeteScoreType);
			}
			
			// COMPETITION INFORMATION.
			if(this.mBargeIn != DefBargeIn.Clear){
				MdwCompetitorLog.i(this.TAG, "** BargeIn : " + this.mBargeIn);
			}
			if(this.mBinaryType != DefBinaryType.NotDefined){
				MdwCompetitorLog.i(this.TAG, "** BinaryType : " + this.mBinaryType);
			}
			
			if(this.mAccGuid.length() > 0){
				MdwCompetitorLog.d(this.TAG, "** AccGuid : " + this.mAccGuid);
			}
			
			if(this.mAccSvcId.length() > 0){
				MdwCompetitorLog.d(this.TAG, "** AccSvcId : " + this.mAccSvcId);
			}
			
			// ACCOUNT TOKEN
			if(this.mAccToken.length() > 0){
				MdwCompetitorLog.d(this.TAG, "** AccToken : ****");
			}
			
			// ACCOUNT ISSUED SERVER
			if(this.mAccIssuedServerUri.length() > 0){
				MdwCompetitorLog.d(this.TAG, "** AccIssuedServerUri : " + this.mAccIssuedServerUri);
			}
			
			// ACCOUNT PROVIDER
			if(this.mAccProvider.length() > 0){
				MdwCompetitorLog.d(this.TAG, "** AccProvider : " + this.mAccProvider);
			}
			
			if(this.mGroupId.length() > 0){
				MdwCompetitorLog.d(this.TAG, "** GroupId : " + this.mGroupId);
			}
			
			if(this.mName.length() > 0){
				MdwCompetitorLog.i(this.TAG, "** Name : " + this.mName);
			}
			
			// OS TYPE
			if(this.mDeviceOs.length() > 0){
				MdwCompetitorLog.i(this.TAG, "** DeviceOs : " + this.mDeviceOs);
			}
		}
	}
	
	// STATIC MEMBER
	public static String convertDeviceId2Shorten(String deviceId){
		// MAKE HEADER STRING AND ADD DUMMY
		StringBuilder builderSource;
		builderSource = new StringBuilder(deviceId);
		
		// An id shorter than ShortenIdLength yields an empty string, which the setters treat as
		// "nothing derived".
		if(deviceId.length() < DefDevice.ShortenIdLength){
			// RULE : SHOULD NOT BE SMALLER THAN THE SHORTEN ID SIZE
			MdwLog.e(TAG, "Requested is already small than abstracting");
			return "";
		}

		// MAKE ID ALWAYS 32 BYTE
		if(builderSource.length() > DefDevice.IdMaxLength){
			// An id longer than IdMaxLength is cut to its first 31 characters.
			StringBuilder builderTemp;
			builderTemp = new StringBuilder(builderSource.substring(0, 31));
			builderSource = builderTemp;
		}
		else if(builderSource.length() < DefDevice.IdMaxLength) {
			// Shorter ids are padded with 'x', so ids of different lengths still produce picks at
			// the same positions.
			int nDummyLength = DefDevice.IdMaxLength - builderSource.length();
			for(int i = 0; i < nDummyLength; i++) {
				builderSource.append("x");
			}
		}
	
		
		// PICKED CHARACTERS
		StringBuilder builder;
		builder = new StringBuilder();
		
		// MAKE IT SHORTEN
		for(int i = 0; i < builderSource.length(); i++){
			// TAKE EVERY 5TH CHARACTER
			if( (i % 5) == 0){
				// Characters at indices 0, 5, 10 and so on are kept. Example: a 32-character
				// source gives indices 0 through 30, which is 7 characters; "abcdefghijk" padded
				// with 'x' gives "afkxxxx".
				builder.append(builderSource.charAt(i));
			}
		}
		
		// CHECK LENGTH
		if( (builder.length() > DefDevice.ShortenIdLength)){
			// The result is capped at its first 6 characters; a shorter result is returned as it
			// is.
			builder = new StringBuilder(builder.substring(0, 6));
		}
		
		return builder.toString();
	}
	

	public static String convertDeviceId2Disguised(String deviceId) {
		// MAKE HEADER STRING AND ADD DUMMY
		StringBuilder builderSource;
		// Same padding, truncation and picking as convertDeviceId2Shorten, but with no minimum
		// length and no cap. An empty id yields only 'x' picks, and a 32-character source yields 7
		// characters.
		builderSource = new StringBuilder(deviceId);
		
		// MAKE ID ALWAYS 32 BYTE
		if(builderSource.length() < DefDevice.IdMaxLength) {
			int nDummyLength = DefDevice.IdMaxLength - builderSource.length();
			for(int i = 0; i < nDummyLength; i++) {
				builderSource.append("x");
			}
		}
		
		if(builderSource.length() > DefDevice.IdMaxLength){
			StringBuilder sbTemp;
			sbTemp = new StringBuilder(builderSource.substring(0, 31));
			builderSource = sbTemp;
		}
		
		// PICKED CHARACTERS
		StringBuilder builder;
		builder = new StringBuilder();
		
		// MAKE IT SHORTEN
		for(int i = 0; i < builderSource.length(); i++){
			// TAKE EVERY 5TH CHARACTER
			if( (i % 5) == 0){
				builder.append(builderSource.charAt(i));
			}
		}
		
		return builder.toString();
	}
	
	// CONVERT SHORTEN TO DISGUISED
	public static String convertShortenId2Disguised(String deviceShortenId){
		StringBuilder builder;
		
		builder = new StringBuilder();
		
		// Wrong-length input yields an empty string, which the setters detect through their
		// IdMaxLength length check.
		if(deviceShortenId.length() != DefDevice.ShortenIdLength){
			MdwLog.e(TAG, "Reqeusted is not shortened");
			return builder.toString();
		}
		
		int shortenIndex;
		shortenIndex = 0;
		
		// ALL JOBS SHOULD BE 32 BYTE
		for(int i = 0; i < DefDevice.IdMaxLength; i++){
			if(shortenIndex >= deviceShortenId.length()){
				// SHORTEN ID IS USED UP
				builder.append("x");
			}
			else{
				if( (i % 5) != 0){
					builder.append("x");
				}
				else{
					builder.append(deviceShortenId.charAt(shortenIndex));
					shortenIndex++;
				}
			}
			
			// STOP AT 32 BYTE
			if(builder.length() >= DefDevice.IdMaxLength){
				break;
			}
		}
		
		return builder.toString();
	}
}
