/*
 * Empty abstract parent that declares no members, so its subclasses inherit nothing from it.
 */
package selsano.view.data.repository

abstract class BaseRepository
