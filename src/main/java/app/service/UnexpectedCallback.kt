package app.service

/** The app's receiver of the SDK's unexpected failures; the centre keeps it as a component. */
interface UnexpectedCallback
