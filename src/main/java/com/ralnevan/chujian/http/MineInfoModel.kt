/*
 * Specialises the generic DataModel to carry a single MineInfo payload.
 */
package com.ralnevan.chujian.http

class MineInfoModel : DataModel<MineInfo>()
