package app.service

/** The SDK's core service, shared by every centre. */
interface ICoreService
