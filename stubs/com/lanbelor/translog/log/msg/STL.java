/* Stand-in for the maker's transaction logging library (translog). */
package com.lanbelor.translog.log.msg;

import com.lanbelor.translog.log.obj.STLContentString;
import com.lanbelor.translog.log.obj.STLLevel;

/** A transaction log record that collects lines until it is committed. */
public interface STL {
	void info(String line);

	void error(String line);

	void addContent(STLLevel level, STLContentString content);

	/** Writes the record; never throws. */
	void commitCatched();
}
