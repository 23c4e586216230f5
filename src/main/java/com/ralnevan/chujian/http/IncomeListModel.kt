/*
 * Specialises the generic ListDataModel with IncomeData items as a concrete type.
 */
package com.ralnevan.chujian.http

class IncomeListModel : ListDataModel<IncomeData>()
