/*
 * Singleton that parses the stored configuration XML into a value map and two lists, then serves
 * typed getters over them. getInstance creates and loads it once. initConfig reads the
 * CONFIGURATION field from StorageHandler, storing the default resource first when that field is
 * absent. Values changed on the phone are stored as separate fields named like their elements, and
 * set writes both the map and the store. The document is read only in initConfig, so a document
 * stored by setDBConfiguration takes effect only when initConfig is called again.
 */
package org.lansavel.db;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.lansavel.util.ApplicationContext;
import org.lansavel.util.MmxLog;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import fennofen.iphonenet.R;

/**
 * The configuration of the application: the configuration document that the provisioning server
 * hands out (or the built-in default until then), with the values changed on the phone laid over
 * it. Every child element of the document's root is a value under its own name; presence
 * accounts and support list entries are repeated elements with attributes.
 */
public class ConfigInterface {

	private static ConfigInterface instance;

	private final HashMap<String, String> mValues = new HashMap<String, String>();
	private final Vector<PresencePOJO> mPresence = new Vector<PresencePOJO>();
	private final Vector<NodeStr> mSupportList = new Vector<NodeStr>();

	public static synchronized ConfigInterface getInstance() {
		if (instance == null) {
			instance = new ConfigInterface();
			// This runs while getInstance still holds the class lock, so other callers wait and
			// never get an instance that is not loaded yet.
			instance.initConfig();
		}
		return instance;
	}

	/**
	 * Stores a new configuration document; every value changed on the phone before it is wiped.
	 * initConfig() then reads it.
	 */
	public synchronized void setDBConfiguration(String xml) {
		StorageHandler storage = StorageHandler.getInstance();
		// Clearing must come before the write, or it would also delete the new document; it
		// removes every stored override, voicePin included.
		storage.clear();
		storage.updateField(StorageHandler.CONFIGURATION, xml);
	}

	/**
	 * Reads the stored configuration into this instance, seeding the store with the built-in
	 * default on first use.
	 */
	public synchronized void initConfig() {
		StorageHandler storage = StorageHandler.getInstance();
		String xml = storage.getField(StorageHandler.CONFIGURATION);
		if (xml == null) {
			xml = readDefaultConfiguration();
			// Seeding goes through setDBConfiguration, so any overrides stored without a document
			// are wiped as well.
			setDBConfiguration(xml);
		}
		// Everything is cleared before parsing, so a parse failure leaves empty collections, and
		// the getters then return "" or 0.
		mValues.clear();
		mPresence.clear();
		mSupportList.clear();
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
			// getAttribute returns "" for an absent attribute. A child element named version or
			// customerNumber is processed later and overwrites these entries.
			mValues.put("version", root.getAttribute("version"));
			mValues.put("customerNumber", root.getAttribute("customerNumber"));
			NodeList children = root.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				// Text and comment nodes, such as the whitespace between elements, are skipped.
				if (children.item(i).getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Element e = (Element) children.item(i);
				if (e.getTagName().equals("presence")) {
					PresencePOJO presence = new PresencePOJO();
					presence.username = e.getAttribute("username");
					presence.password = e.getAttribute("password");
					presence.server = e.getAttribute("server");
					presence.port = e.getAttribute("port");
					mPresence.add(presence);
				} else if (e.getTagName().equals("support")) {
					mSupportList.add(new NodeStr(e.getAttribute("name"), e.getAttribute("number")));
				} else {
					// A stored override wins over the document's text: with <mainMode>0</mainMode>
					// and a stored mainMode of "1", getGeneralMainMode returns true. Only names
					// present in the document are looked up, so a value set under any other name
					// drops out of the map at the next initConfig, though it stays in the store.
					String stored = storage.getField(e.getTagName());
					mValues.put(e.getTagName(), stored != null ? stored : e.getTextContent().trim());
				}
			}
		} catch (Exception e) {
			// Any failure is logged, and the values read before it stay in place.
			MmxLog.e(e, "ConfigInterface: initConfig: cannot read the configuration");
		}
	}

	private static String readDefaultConfiguration() {
		InputStream in = ApplicationContext.get().getResources().openRawResource(R.raw.demo_config);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// The bytes are collected first and decoded once at the end, so a UTF-8 character
			// split across two 4096-byte chunks still decodes correctly.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException("ConfigInterface: cannot read " + Consts.CONFIG_FILE_NAME, e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	private synchronized String get(String name) {
		String value = mValues.get(name);
		// An absent value becomes "", so callers can call equals without checking for null.
		return value != null ? value : "";
	}

	private int getInt(String name) {
		try {
			// An absent or non-numeric value gives 0; for example "" throws NumberFormatException
			// and yields 0.
			return Integer.parseInt(get(name));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Changes a value and stores it, so that it survives a restart.
	 */
	private synchronized void set(String name, String value) {
		// Storing the value as well lets initConfig apply it again as an override after a restart.
		mValues.put(name, value);
		StorageHandler.getInstance().updateField(name, value);
	}

	// Activation

	public String getCustomerNumber() {
		return get("customerNumber");
	}

	public String getConfigVersion() {
		return get("version");
	}

	public String getLicensedTo() {
		return get("licensedTo");
	}

	public String getSerial() {
		return get("serial");
	}

	public String getServerDomain() {
		return get("serverDomain");
	}

	// Modes

	public boolean getGeneralMainMode() {
		// Only the exact text "1" counts as on; "true" or "01" give false.
		return get("mainMode").equals("1");
	}

	public void setGeneralMainMode(String mainMode) {
		set("mainMode", mainMode);
	}

	public int getGeneralGlbRuleSetOpt() {
		return getInt("RuleSetOption");
	}

	public void setRuleSetOption(String ruleSetOption) {
		set("RuleSetOption", ruleSetOption);
	}

	public boolean isPromptModeOn() {
		return get("PromptMode").equals("1");
	}

	public void setPromptMode(String promptMode) {
		set("PromptMode", promptMode);
	}

	public int getAutoPopUp() {
		return getInt("autoPopUp");
	}

	public String getEnbl() {
		return get("enbl");
	}

	// Call control (BroadSoft OCI)

	public String getCallControlUser() {
		return get("callControlUser");
	}

	public String getCallControlPwd() {
		// The key is "password", the same one setCallControlPwd writes.
		return get("password");
	}

	public void setCallControlPwd(String password) {
		set("password", password);
	}

	/** The PIN the user keeps with the account; not part of the configuration document. */
	public String getVoicePin() {
		// Reads the store directly, because initConfig loads only names present in the document;
		// setDBConfiguration wipes this value along with every other override.
		String pin = StorageHandler.getInstance().getField("voicePin");
		return pin != null ? pin : "";
	}

	public void setVoicePin(String pin) {
		set("voicePin", pin);
	}

	public String getCallControlServer() {
		return get("callControlServer");
	}

	public String getCallControlPort() {
		return get("callControlPort");
	}

	// VoIP

	public boolean isTestingServerDomain() {
		return get("testingServerDomain").equals("1");
	}

	public String getProxy() {
		return get("proxy");
	}

	public String getRegister() {
		return get("register");
	}

	public String getRegisterPort() {
		return get("registerPort");
	}

	public String getRegisterUser() {
		return get("registerUser");
	}

	public void setRegisterUser(String registerUser) {
		set("registerUser", registerUser);
	}

	public String getRegisterPassword() {
		return get("registerPassword");
	}

	public void setRegisterPassword(String registerPassword) {
		set("registerPassword", registerPassword);
	}

	public String getPuid() {
		return get("puid");
	}

	public void setPuid(String puid) {
		set("puid", puid);
	}

	public int getVOIPAutoConnectEn() {
		return getInt("VOIPAutoConnectEn");
	}

	public void setVOIPAutoConnectEn(String autoConnect) {
		set("VOIPAutoConnectEn", autoConnect);
	}

	public int getVOIPAutoConnectVal() {
		return getInt("VOIPAutoConnectVal");
	}

	public int getVOIPAnyType() {
		return getInt("VOIPAnyType");
	}

	public void setVOIPAnyType(String anyType) {
		set("VOIPAnyType", anyType);
	}

	// Presence and support

	public synchronized Vector<PresencePOJO> getPresence() {
		// The Vector is copied so callers can iterate without holding the lock or changing the
		// configuration's list; the PresencePOJO elements themselves are shared.
		return new Vector<PresencePOJO>(mPresence);
	}

	public synchronized Vector<NodeStr> getGlobalSupportList() {
		return new Vector<NodeStr>(mSupportList);
	}
}
