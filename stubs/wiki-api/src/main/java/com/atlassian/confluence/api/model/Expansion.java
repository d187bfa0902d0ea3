package com.atlassian.confluence.api.model;

/** A property of a model object to fetch along with it. */
public class Expansion {
}
