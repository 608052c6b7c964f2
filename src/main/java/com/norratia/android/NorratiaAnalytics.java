/*
 * Keeps each tracked event, with its name, type and properties, in a static list; nothing shown
 * removes them.
 */
package com.norratia.android;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Stands in for the SDK's analytics server, which is not part of this project: tracked events are
 * kept queued here, in the order they came, and sent nowhere.
 */
public class NorratiaAnalytics {

	public enum KC_ANALYTICS_TYPE {
		KC_ANALYTICS_UI_ACTIONS
	}

	static final class Event {
		final String name;
		final KC_ANALYTICS_TYPE type;
		final JSONObject properties;

		Event(String name, KC_ANALYTICS_TYPE type, JSONObject properties) {
			this.name = name;
			this.type = type;
			this.properties = properties;
		}
	}

	static final List<Event> queue = new ArrayList<Event>();

	/**
	 * Synchronized on the class, so adds from several threads are kept in call order; a reader of
	 * queue needs the same lock.
	 */
	static synchronized void track(String name, KC_ANALYTICS_TYPE type, JSONObject properties) {
		queue.add(new Event(name, type, properties));
	}
}
