/*
 * Specialises the generic ListDataModel with MomentData items as a concrete type.
 */
package com.ralnevan.chujian.http

class MomentListModel : ListDataModel<MomentData>()
