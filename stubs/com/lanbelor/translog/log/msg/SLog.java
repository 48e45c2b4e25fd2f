/* Stand-in for the maker's transaction logging library (translog). */
package com.lanbelor.translog.log.msg;

import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLContentString;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLType;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Collects the lines of one transaction and writes them through log4j 2 as one record. */
public class SLog implements STL {
	private static final Logger LOGGER = LogManager.getLogger("translog");

	private final String header;
	private final List<String> lines = new ArrayList<>();
	private Level level = Level.INFO;

	public SLog(STLType type, STLDevice device, STLActor actor, STLActorInstance instance, STLAction action) {
		this.header = "[" + type + " " + device + " " + actor + " " + instance + "] " + action;
	}

	@Override
	public synchronized void info(String line) {
		lines.add("INFO  " + line);
	}

	@Override
	public synchronized void error(String line) {
		lines.add("ERROR " + line);
		level = Level.ERROR;
	}

	@Override
	public synchronized void addContent(STLLevel contentLevel, STLContentString content) {
		if (contentLevel != STLLevel.DEBUG || LOGGER.isDebugEnabled()) {
			lines.add(contentLevel + " " + content.getName() + ":" + System.lineSeparator() + content.getContent());
		}
		if (contentLevel == STLLevel.ERROR) {
			level = Level.ERROR;
		}
	}

	@Override
	public synchronized void commitCatched() {
		try {
			LOGGER.log(level, header + System.lineSeparator() + "  " + String.join(System.lineSeparator() + "  ", lines));
			lines.clear();
		} catch (RuntimeException e) {
			// a log record must never break the transaction it logs
		}
	}
}
