/*
 * Tests the ConfigInterface singleton: its defaults, loading the XML in CONFIG, and which
 * phone-side changes survive a reload. It also tests the remote office list kept by MMXDbAdapter.
 * Before each test the StorageHandler database is closed and initConfig reloads from the empty
 * store. setDBConfiguration stores the XML and initConfig parses it into the fields. Changes made
 * through updateField and the setters last across initConfig until setDBConfiguration stores the
 * XML again.
 */
package org.lansavel.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansavel.customer.VoipConfig;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigInterfaceTest {

	/**
	 * Values checked below include customer 42, version 7, RuleSetOption 2, mainMode 1, and VoIP
	 * auto connect 2 and 30.
	 */
	static final String CONFIG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<configuration version=\"7\" customerNumber=\"42\">\n"
			+ "<mainMode>1</mainMode>\n<RuleSetOption>2</RuleSetOption>\n<PromptMode>0</PromptMode>\n"
			+ "<callControlUser>alice@pbx</callControlUser>\n<password>secret</password>\n"
			+ "<callControlServer>127.0.0.1</callControlServer>\n<callControlPort>2208</callControlPort>\n"
			+ "<proxy>pbx.test</proxy>\n<register>pbx.test</register>\n<registerPort>5060</registerPort>\n"
			+ "<registerUser>alice</registerUser>\n<registerPassword>pw</registerPassword>\n<puid>1001</puid>\n"
			+ "<VOIPAutoConnectEn>2</VOIPAutoConnectEn>\n<VOIPAutoConnectVal>30</VOIPAutoConnectVal>\n"
			+ "<VOIPAnyType>1</VOIPAnyType>\n"
			+ "<presence username=\"alice@chat\" password=\"x\" server=\"127.0.0.1\" port=\"5222\"/>\n"
			+ "<support name=\"Voicemail\" number=\"8000\"/>\n</configuration>\n";

	@Before
	public void freshStore() {
		// Each test has a new application, and so a new, empty database.
		StorageHandler.getInstance().closeDB();
		ConfigInterface.getInstance().initConfig();
	}

	@Test
	public void newInstallReadsTheDefaultAndIsNotActivated() {
		ConfigInterface config = ConfigInterface.getInstance();
		// The default customer number is the text "-1", parsed here to compare as a number. The
		// register user is empty and so is the presence list.
		assertEquals(-1, Integer.parseInt(config.getCustomerNumber()));
		assertEquals("", config.getRegisterUser());
		assertTrue(config.getPresence().isEmpty());
	}

	@Test
	public void storedConfigurationReadsBackThroughVoipConfig() {
		ConfigInterface config = ConfigInterface.getInstance();
		// Created before the configuration is stored, yet it reads the new values below.
		VoipConfig voip = new VoipConfig();
		config.setDBConfiguration(CONFIG);
		// Storing alone does not change the fields; initConfig parses the stored XML into them.
		config.initConfig();

		assertEquals("42", config.getCustomerNumber());
		assertEquals("7", config.getConfigVersion());
		assertEquals("secret", config.getCallControlPwd());
		assertEquals(2, config.getGeneralGlbRuleSetOpt());
		assertEquals("alice@chat", config.getPresence().get(0).username);
		assertEquals("8000", config.getGlobalSupportList().get(0).getValue());
		// VoipConfig keeps the instance it got, which initConfig reloads in place.
		assertEquals("alice", voip.getRegisterUser());
		assertEquals("1001", voip.getPuid());
		assertEquals(2, voip.getVOIPAutoConnectEn());
		assertEquals(30, voip.getVOIPAutoConnectVal());
		assertEquals(1, voip.getVOIPAnyType());
		// mainMode 1 reads as true.
		assertTrue(voip.getGeneralMainMode());
	}

	@Test
	public void settingsChangedOnThePhoneSurviveAReloadUntilANewConfiguration() {
		ConfigInterface config = ConfigInterface.getInstance();
		config.setDBConfiguration(CONFIG);
		config.initConfig();
		// As MainMenu sets the offline mode and VoipSettings the VoIP choices.
		StorageHandler db = StorageHandler.getInstance();
		// The mode and auto connect are changed both in the stored field and on the object; prompt
		// mode and register password only through setters. All four persist across the reload.
		db.updateField("mainMode", "0");
		config.setGeneralMainMode("0");
		config.setPromptMode("1");
		db.updateField("VOIPAutoConnectEn", "3");
		config.setVOIPAutoConnectEn("3");
		config.setRegisterPassword("newpw");
		// Closing the database before initConfig makes the reload read from storage.
		db.closeDB();

		config.initConfig();
		assertFalse(config.getGeneralMainMode());
		assertTrue(config.isPromptModeOn());
		assertEquals(3, config.getVOIPAutoConnectEn());
		assertEquals("newpw", config.getRegisterPassword());

		// Storing the XML again replaces the phone's changes with its own values: mainMode 1, auto
		// connect 2 and password pw.
		config.setDBConfiguration(CONFIG);
		config.initConfig();
		assertTrue(config.getGeneralMainMode());
		assertEquals(2, config.getVOIPAutoConnectEn());
		assertEquals("pw", config.getRegisterPassword());
	}

	@Test
	public void remoteOfficeListRoundTrips() {
		ArrayList<Contact> list = new ArrayList<Contact>();
		list.add(new Contact("Home", "+1 555 0100", false));
		// An empty name and an active flag set to true are edge cases for the round trip.
		list.add(new Contact("", "5550199", true));
		MMXDbAdapter adapter = new MMXDbAdapter();
		adapter.open();
		assertTrue(adapter.getROList().isEmpty());
		adapter.setROList(list);
		adapter.close();

		// A newly opened adapter reads the list back.
		adapter = new MMXDbAdapter();
		adapter.open();
		ArrayList<Contact> read = adapter.getROList();
		adapter.close();
		// The order and both active flags come back unchanged.
		assertEquals(list, read);
		assertFalse(read.get(0).isActive());
		assertTrue(read.get(1).isActive());
	}
}
