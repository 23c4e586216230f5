/*
 * Specialises the generic ListDataModel with PhotoData items as a concrete type.
 */
package com.ralnevan.chujian.http

class PhotoListModel : ListDataModel<PhotoData>()
