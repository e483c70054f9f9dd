package com.tallarix.common.oglml;

/**
 * A list provider whose options can be fetched again.
 */
public interface IListProvider2 extends IListProvider {

	/** Receives the options of a reload. */
	interface ListCallback {
		void listRefreshed(String[] newOptions);
	}

	/** Fetches the options again and calls cb with them, possibly from another thread. */
	void reloadList(ListCallback cb);
}
