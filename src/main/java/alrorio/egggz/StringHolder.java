/*
 * Maps small integer ids to the fixed English texts of the licence dialogs, the package name and a
 * store link prefix; an id with no case, such as 5, falls through and gives the empty string.
 */
package alrorio.egggz;

/**
 * Texts of the licence dialogs. The ids are not those of ResStrings.
 */
public class StringHolder
{
	public static String getString(int id)
	{
		switch (id)
		{
			case 1: return "alrorio.egggz";
			case 9: return "This copy of EGGGZ is not licensed. Please buy the game from the store.";
			case 10: return "Buy";
			// Ends in an equals sign, so it only forms a link once a value is appended.
			case 11: return "market://details?id=";
			case 12: return "The licence could not be checked. Check your connection and retry, or exit.";
			case 13: return "Exit";
			case 14: return "Retry";
			case 15: return "The licence check failed with an error. Please buy or reinstall the game from the store.";
			case 16: return "The licence check failed (error 5553). Check your connection and retry, or exit.";
			case 22: return "Checking licence...";
			case 23: return "Checking licence again...";
		}
		return "";
	}
}
