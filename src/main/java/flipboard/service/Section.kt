/*
 * An empty type that the bind calls take only as a nullable argument.
 */
package flipboard.service

class Section
