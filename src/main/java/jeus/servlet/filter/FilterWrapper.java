/*
 * Pairs a filter name with the FilterReloader that supplies the filter; getFilter casts whatever
 * the reloader's getInstance returns to Filter on each call.
 */
package jeus.servlet.filter;

import javax.servlet.Filter;
import javax.servlet.ServletException;

import jeus.servlet.loader.FilterReloader;

public final class FilterWrapper {
  private String filterName;
	private FilterReloader reloader;

	public FilterWrapper(String name, FilterReloader reloader) {
		this.filterName = name;
		this.reloader = reloader;
	}

	public Filter getFilter() throws ServletException {
		return (Filter) reloader.getInstance();
	}

	public String getName() {
		return filterName;
	}

	public FilterReloader getReloader() {
		return reloader;
	}
}
