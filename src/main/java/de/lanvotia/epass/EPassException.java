/*
 * Checked exception for this API that can carry a ResultCode. The int constructor maps a native
 * numeric code onto the matching enum value.
 */
package de.lanvotia.epass;

public class EPassException extends Exception 
{
	private ResultCode resultCode;

	EPassException(String message)
	{
		super(message);
	}
	
	EPassException(String message, ResultCode code)
	{
		super(message);
		this.resultCode = code;
	}
	
	EPassException(String message, int code)
	{
		super(message);
		// Kept when no ResultCode value matches the number; otherwise the first match in values()
		// order wins.
		this.resultCode = ResultCode.UnknownError;
		for (ResultCode tmpResultCode : ResultCode.values())
		{
			if (tmpResultCode.getResultValue() == code)
			{
				this.resultCode = tmpResultCode;
				break;
			}
		}
	}

	public ResultCode getResultCode()
	{
		return resultCode;
	}
}
