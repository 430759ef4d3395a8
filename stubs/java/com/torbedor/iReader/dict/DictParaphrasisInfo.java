package com.torbedor.iReader.dict;

/**
 * Stand-in for the host's look-up result (the host app can't be had here): translations in
 * mYbsInfos, Chinese dictionary entries in mCCInfos.
 */
public class DictParaphrasisInfo {
	public DictYbsInfo[] mYbsInfos;
	public CCMeanInfo[] mCCInfos;

	public static class DictYbsInfo {
		public DictCxsInfo[] mCxsInfo;

		public DictYbsInfo(DictParaphrasisInfo info) {
		}
	}

	public static class DictCxsInfo {
		public String[] mJxs;

		public DictCxsInfo(DictParaphrasisInfo info) {
		}
	}

	public static class CCMeanInfo {
		public CCSpell[] mSpells;

		public CCMeanInfo(DictParaphrasisInfo info) {
		}
	}

	public static class CCSpell {
		public String mSpell;
		public String[] mMeans;
		public String[] mWords;

		public CCSpell(DictParaphrasisInfo info) {
		}
	}
}
