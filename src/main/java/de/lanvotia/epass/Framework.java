/*
 * Entry point to the native passport framework, kept as one lazily created instance. It holds the
 * passive and terminal authentication modes, which both start Disabled. The setters forward a
 * changed mode to EPassApi at once, and every initialize variant reapplies both modes right after
 * the native framework is set up, so modes chosen before initialization still take effect. Reader
 * listing, passport lookup, image conversion and logging registration forward to EPassApi, and
 * finalize tears the native framework down when this object is collected.
 */
package de.lanvotia.epass;

import de.lanvotia.epass.datatypes.ApiSettings;
import de.lanvotia.epass.datatypes.BiometricImage;
import de.lanvotia.epass.datatypes.ImageFormat;
import de.lanvotia.epass.datatypes.LoggingOptions;
import de.lanvotia.epass.datatypes.PassiveAuthenticationMode;
import de.lanvotia.epass.datatypes.ShareMode;
import de.lanvotia.epass.datatypes.TerminalAuthenticationMode;

public class Framework
{	
	private static Framework frameworkInstance = null;
	
	public static Framework getInstance() throws EPassException
	{
		if (frameworkInstance == null)
			frameworkInstance = new Framework();
		return frameworkInstance;
	}
	
	//Settings
	private PassiveAuthenticationMode passiveAuthenticationMode = PassiveAuthenticationMode.Disabled;
	private TerminalAuthenticationMode terminalAuthenticationMode = TerminalAuthenticationMode.Disabled;
	
	private Framework() throws EPassException
	{		
	}
	
	public PassiveAuthenticationMode getPassiveAuthenticationMode() {
		return passiveAuthenticationMode;
	}	
	
	/**
	 * The field is updated before the native call, so if that call throws, the getter already
	 * reports the new mode. Setting the current mode again makes no native call.
	 */
	public void setPassiveAuthenticationMode(PassiveAuthenticationMode passiveAuthenticationMode) throws EPassException {
		//Only change this setting if it is a difference
		if (this.passiveAuthenticationMode != passiveAuthenticationMode)
		{
			this.passiveAuthenticationMode = passiveAuthenticationMode; 
			//Directly invoke the change			
			EPassApi.getInstance().setPassiveAuthenticationMode(this.passiveAuthenticationMode);			
		}
	}
	
	public TerminalAuthenticationMode getTerminalAuthenticationMode() {
		return terminalAuthenticationMode;
	}
	
	/**
	 * Like the passive setter: the field changes first, and an unchanged mode is never sent again.
	 */
	public void setTerminalAuthenticationMode(
			TerminalAuthenticationMode terminalAuthenticationMode) throws EPassException {
		//Only change this setting if it is a difference
		if (this.terminalAuthenticationMode != terminalAuthenticationMode)
		{
			this.terminalAuthenticationMode = terminalAuthenticationMode;
			//Directly invoke the change
			EPassApi.getInstance().setTerminalAuthenticationMode(this.terminalAuthenticationMode);	
		}
	}	
	
	/**
	 * Native initialization must come first; both modes are then pushed so that values set on this
	 * object beforehand reach the new framework.
	 */
	public void initialize(LoggingOptions loggingOptions, ApiSettings settings) throws EPassException
	{
		EPassApi.getInstance().initializeFramework(loggingOptions, settings);
		EPassApi.getInstance().setTerminalAuthenticationMode(this.terminalAuthenticationMode);
		EPassApi.getInstance().setPassiveAuthenticationMode(this.passiveAuthenticationMode);
	}
	
	public void initialize(ApiSettings settings) throws EPassException
	{
		EPassApi.getInstance().initializeFramework(null, settings);
		EPassApi.getInstance().setTerminalAuthenticationMode(this.terminalAuthenticationMode);
		EPassApi.getInstance().setPassiveAuthenticationMode(this.passiveAuthenticationMode);
	}
	
	public void initialize() throws EPassException
	{
		// A single null argument resolves to the ApiSettings overload, which initializes with no
		// logging options and no settings.
		initialize(null);
		EPassApi.getInstance().setTerminalAuthenticationMode(this.terminalAuthenticationMode);
		EPassApi.getInstance().setPassiveAuthenticationMode(this.passiveAuthenticationMode);
	}
			
	@Override
	public void finalize()
	{	
		// Runs when the collector finalizes this object; an EPassException is printed rather than
		// rethrown, because finalize cannot propagate it.
		try 
		{
			EPassApi.getInstance().destroyFramework();
		}
		catch (EPassException e) 
		{
			e.printStackTrace();
		}
	}
	
	public void addLoggingHandler(OnLogging loggingHandler)
	{
		EPassApi.getInstance().addLoggingHandler(loggingHandler);
	}
	
	public void removeLoggingHandler()
	{
		// Passing null through addLoggingHandler is what detaches the current handler.
		EPassApi.getInstance().addLoggingHandler(null);
	}
	
	public String[] getReaderList() throws EPassException
	{
		return EPassApi.getInstance().getPassportReaders();
	}
	
	public Passport[] getPassports(String reader, ShareMode shareMode, boolean useShortIdentifiers) throws EPassException
	{
		return EPassApi.getInstance().getPassports(reader, shareMode, useShortIdentifiers);
	}
	
	/**
	 * Asks for short identifiers and returns the first passport found, or null when EPassApi
	 * returns no list.
	 */
	public Passport getPassport(String reader, ShareMode shareMode) throws EPassException
	{
		System.gc();
		Passport[] list = getPassports(reader, shareMode, true); 
		if (list != null)
			return list[0];
		return null;
	}
	
	public BiometricImage ConvertImage(BiometricImage sourceImage, ImageFormat targetFormat) throws EPassException
	{
		// A matching format returns the same object without a copy or native call; only a
		// different format is converted.
		if (sourceImage.getFormat() == targetFormat)
			return sourceImage;
		else
			return EPassApi.getInstance().convertImage(sourceImage, targetFormat);	
	}
}
