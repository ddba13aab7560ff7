/*
 * Lists the ten fingers, three blank slots and an RFID entry. Each constant has a sort order and a
 * toString that fetches a localized label from the application's string resources at each call.
 */
package at.ekey.oem.data.enums;

import at.ekey.oem.R;
import at.ekey.oem.application.EkeyApplication;

public enum FingerEnum
{
	/**
	 * Declaration order differs from sort order. This constant is declared first but sorts at 9,
	 * after FingerRightRing at 8, so ordinal() and getSortOrder() are not interchangeable.
	 */
	FingerRightSmall(9)
	{
		@Override
		public String toString()
		{
			return EkeyApplication.getApp().getString(R.string.finger_right_small);
		}
	},
	FingerLeftSmall(0)
	{
		@Override
		public String toString()
		{
			return EkeyApplication.getApp().getString(R.string.finger_left_small);
		}
	},
	FingerLeftRing(1)
	{
		@Override
		public String toString()
		{
			return EkeyApplication.getApp().getString(R.string.finger_left_ring);
		}
	},
	FingerLeftMiddle(2)
	{
		@Override
		public String toString()
		{
			return EkeyApplication.getApp().getString(R.string.finger_left_middle);
		}
	},
	FingerLeftPointer(3)
	{
		@Override
		public String toString()
		{
			return EkeyApplication.getApp().getString(R.string.finger_left_pointer);
		}
	},
	FingerLeftThumb(4)
	{
		@Override
		public String toString()
		{
			return EkeyApplication.getApp().getString(R.string.finger_left_thumb);
		}
	},
	FingerRightThumb(5)
	{
		@Override
		public String toString()
		{
			return EkeyApplication.getApp().getString(R.string.finger_right_thumb);
		}
	},
	FingerRightPointer(6)
	{
		@Override
		public String toString()
		{
			return EkeyApplication.getApp().getString(R.string.finger_right_pointer);
		}
	},
	FingerRightMiddle(7)
	{
		@Override
		public String toString()
		{
			return EkeyApplication.getApp().getString(R.string.finger_right_middle);
		}
	},
	FingerRightRing(8)
	{
		@Override
		public String toString()
		{
			return EkeyApplication.getApp().getString(R.string.finger_right_ring);
		}
	},
	/**
	 * The blank slots return null from toString, so string concatenation shows them as the text
	 * "null".
	 */
	Empty1(11)
	{
		@Override
		public String toString()
		{
			return null;
		}
	},
	Empty2(12)
	{
		@Override
		public String toString()
		{
			return null;
		}
	},
	Empty3(13)
	{
		@Override
		public String toString()
		{
			return null;
		}
	},
	/**
	 * RFID sorts at 10, after every finger and before the blank slots at 11 to 13.
	 */
	RFID(10)
	{
		@Override
		public String toString()
		{
			return EkeyApplication.getApp().getString(R.string.rfid_transponder_list);
		}
	};

	private int mSortOrder;

    FingerEnum(int sortOrder)
    {
            mSortOrder = sortOrder;
    }

    public int getSortOrder()
    {
            return mSortOrder;
    }
}
