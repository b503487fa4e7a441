/*
 * Queues an upload action for each stored episode recording of each registered user, and stops
 * once maxUploads actions have been published.
 */
package org.velvevex.wisdom.actions.concrete.maintenance;

import java.util.List;

import org.velvevex.wisdom.actions.ActionParameters;
import org.velvevex.wisdom.actions.WisdomAction;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.data.users.UserManager;
import org.velvevex.wisdom.updates.DataUpdatesManager;

public class EnlistRecordingsToBeSentAction extends WisdomAction
{
	/**
	 * This is the upper bound on published upload actions per run. At zero or below, the first
	 * recording found is still published before the loop stops.
	 */
	private final int maxUploads;
	
	public EnlistRecordingsToBeSentAction(int maxUploads)
	{
		super("EnlistRecordingsToBeSent");
		this.maxUploads = maxUploads;
		this.setAutoFinish(true);
	}
	
	@Override
	protected void doExecute(WisdomActivity activity, ActionParameters params) throws Exception
	{
		UserManager recordManager = UserManager.getInstance();
		DataUpdatesManager recordingsManager = DataUpdatesManager.getInstance();
		
		List<String> users = recordManager.getRegisteredUsers();
		int actionsSubmitted = 0;
		int maxActionsSubmitted = maxUploads;
		for(String user : users)
		{
			String[] recordings = recordingsManager.listEpisodeRecordings(user);
			// Users with no recording list are skipped.
			if(recordings == null)
			{
				continue;
			}
			
			for(String episodeName: recordings)
			{
				publishDerivedAction(new UploadUserRecordingAction(user, episodeName, true));
				actionsSubmitted++;
				maxActionsSubmitted--;
				if(maxActionsSubmitted <= 0)
				{
					break;
				}
			}
			// This break stops the outer loop too once the cap is reached. With maxUploads 3 and
			// users holding 2 and 5 recordings, 2 plus 1 uploads are queued.
			if(maxActionsSubmitted <= 0)
			{
				break;
			}
		}
		
		if(actionsSubmitted > 0)
		{
			info("Enlisted " + actionsSubmitted + " recordings for upload.");
		}
	}
}
