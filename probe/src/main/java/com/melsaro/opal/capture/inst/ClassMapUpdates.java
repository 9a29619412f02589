package com.melsaro.opal.capture.inst;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A set of updates to the classmap.
 * @see #getChangedClassDetails
 */
public class ClassMapUpdates
{
	/**
	 * Get all changed class details - includes all new or reparsed class details.
	 * @return a list of all newly cached or reparsed classDetails in this set
	 */
	public List getChangedClassDetails()
	{
		return changedClassDetails;
	}

	/**
	 *  When alotof data was changed, it will be broken into multiple passes.
	 *  this flag indicates whether more updates are pending
	 *
	 * @return boolean - true if there are further class maps to be refreshed
	 */
	public boolean hasMoreUpdates()
	{
		return hasMoreUpdates;
	}

	/**
	 * Find the name of the last class in the list of updates
	 * @return name of last class in set of updates
	 */
	public String getLastClassName()
	{
		String retVal = null;
		if (changedClassDetails.size() > 0)
		{
			ClassDetail lastClass = (ClassDetail)(changedClassDetails.get(changedClassDetails.size() - 1));
			retVal = lastClass.getClassName();
		}
		return retVal;
	}

	public ClassMapUpdates()
	{
		super();
	}

	public ClassMapUpdates(List aChangedClassDetails, boolean hasMoreUpdatesFlag)
	{
		super();
		changedClassDetails = aChangedClassDetails;
		hasMoreUpdates = hasMoreUpdatesFlag;
	}

	private List changedClassDetails;
	private boolean hasMoreUpdates;

	/**
	 * Flatten a set of updates into a data stream.
	 * @param message the data stream in which the updates will be stored
	 * @exception IOException if there was an error in writing to the stream.
	 */
	public void write(DataOutput message) throws IOException
	{
		message.writeBoolean(hasMoreUpdates);

		message.writeInt(changedClassDetails.size());
		ClassDetail classDetail;
		Iterator classDetailIter = changedClassDetails.iterator();
		while (classDetailIter.hasNext())
		{
			classDetail = (ClassDetail)classDetailIter.next();
			classDetail.write(message);
		}
	}

	/**
	 * Read in a set of updates from an inputstream.
	 * @param message the data stream from which the updates are read
	 * @exception IOException if there was an error in reading from the stream.
	 */
	public void read(DataInput message) throws IOException
	{
		hasMoreUpdates = message.readBoolean();

		int numClassDetail = message.readInt();
		changedClassDetails = new ArrayList();
		if (numClassDetail > 0)
		{
			ClassDetail classDetail;
			for (int i = 0; i < numClassDetail; i++)
			{
				classDetail = new ClassDetail();
				classDetail.read(message);
				changedClassDetails.add(classDetail);
			}
		}
	}
}
