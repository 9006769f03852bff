package de.lanvotia.epass;

import de.lanvotia.epass.datatypes.Gender;

/**
 * Read-only holder for personal details: gender as the Gender enum, height and weight as ints, eye
 * and hair colour, place of birth and normal place of residence. Only this package constructs it.
 */
public class LicenseHolderDetails 
{
	private Gender gender;
	/**
	 * The class fixes no unit or range for height and weight; it keeps whatever integers the
	 * constructor receives.
	 */
	private int height;
	private int weight;
	private String eyeColor;
	private String hairColor;
	private String placeOfBirth;
	private String normalPlaceOfResidence;
	
	/**
	 * The two adjacent ints and the four Strings that follow can be swapped without a compile
	 * error; keep the field order.
	 */
	LicenseHolderDetails(Gender _gender,int _height,int _weight,String _eyeColor,String _hairColor,String _placeOfBirth,String _normalPlaceOfResidence)
	{
		gender = _gender;
		height = _height;
		weight = _weight;
		eyeColor = _eyeColor;
		hairColor = _hairColor;
		placeOfBirth = _placeOfBirth;
		normalPlaceOfResidence = _normalPlaceOfResidence;
	}
	
	public Gender getGender() {
		return gender;
	}
	public int getHeight() {
		return height;
	}
	public int getWeight() {
		return weight;
	}
	public String getEyeColor() {
		return eyeColor;
	}
	public String getHairColor() {
		return hairColor;
	}
	public String getPlaceOfBirth() {
		return placeOfBirth;
	}
	public String getNormalPlaceOfResidence() {
		return normalPlaceOfResidence;
	}
}
