package evdenix;

import unnamed.SyncClient;

public final class UrlPrefixCommand extends TextInputScreen 
{

	private Owner autoUrl;

	public UrlPrefixCommand() 
	{
		super();

		text = new String("www.");
		cursorPos = (short) text.length();
		autoUrl = EvdeNix.instance().getAutoUrl();
	}

	protected final String getMenuLabel() 
	{
		return "Goto";
	}

	protected final String getExtraLabel() 
	{
		return null;
	}

	protected final void onTextChanged() 
	{
		// keep only the completion part that follows the typed text
		hint = autoUrl.completeUrl(text);
		if (hint != null && hint.length() > 0) 
		{
			if (hint.length() <= text.length()) 
			{
				hint = null;
			} 
			else 
			{
				hint = hint.substring(text.length());
			}
		}
	}

	protected final void onTextEdited() 
	{
	}

	protected final boolean onExtraAction() 
	{
		return false;
	}

	protected final void onMainAction() 
	{
		SyncClient client = new SyncClient();

		// With no hint, only the typed text is sent.
		String sendText = new StringBuffer()
		.append(text)
		.append(hint != null ? hint : "")
		.toString();
		client.sendUrl(sendText, null);
        
		cancelEdit();
	}
}
