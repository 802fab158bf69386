/*
 * Stand-in for the maker's framework (s4p), which can't be had: only what Mire calls.
 */
package fr.fenmerex.s4p.rest.service;

/**
 * The type of an application's REST services (its @Controller beans).
 */
public interface RestService {
}
